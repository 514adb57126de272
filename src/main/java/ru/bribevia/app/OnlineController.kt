/*
 * Keeps Compose-observable account, sync, author and rating state, persisting flags in the
 * "online-settings" preferences and the session token through SessionVault. Public actions check
 * busy, syncEnabled, catalogReady and authenticated, set busy, then launch on scope and hand work
 * to suspend functions of the same name. Per-account data sits in its own preferences file reached
 * through store(). Each local or remote change bumps revision, so getters that read it, such as
 * pending and statistics, are recomputed. Errors go through failed, which clears the session on an
 * UNAUTHORIZED code.
 */
package ru.bribevia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * With waitForCatalog false, catalogReady starts true. onCatalogUpdated gets the current data and
 * a status text after each catalog check in sync.
 */
class OnlineController(internal val context: Context, data: AppData, private val scope: CoroutineScope, internal val api: TravelApi = ApiClient(), waitForCatalog: Boolean = false, private val onCatalogUpdated: (AppData,String)->Unit={_,_->}) {
    internal val settings: SharedPreferences = context.getSharedPreferences("online-settings", Context.MODE_PRIVATE)
    // Until updateCatalog sets catalogReady, it blocks initialize, syncVisits, refreshRatings,
    // sync and resume.
    internal val vault = SessionVault(settings); internal var data = data; internal var importGuest = false; var catalogReady by mutableStateOf(!waitForCatalog); private set; var catalogMessage by mutableStateOf<String?>(null); private set
    internal var token: String? = vault.read()
    // When sync_enabled has never been written, the legacy "online" flag supplies the value.
    var syncEnabled by mutableStateOf(settings.getBoolean("sync_enabled", settings.getBoolean("online", false))); private set
    var userId by mutableStateOf(settings.getString("user_id", null)); internal set
    var nickname by mutableStateOf(settings.getString("nickname","") ?: ""); internal set
    // If either newer key exists, the stored id is used. Otherwise the legacy "online" flag makes
    // the signed-in user active. Failing both, the value is null, which gives the local profile.
    var activeAccountId by mutableStateOf(if (settings.contains("ratings_enabled") || settings.contains("sync_enabled")) settings.getString("active_account_id", null) else if (settings.getBoolean("online", false)) userId else null); internal set
    // Each account gets its own preferences file, travel-account-<id>, tied to the current catalog
    // version. With the default argument, requireNotNull throws when no user is signed in.
    fun store(id: String = requireNotNull(userId)) = SyncStore(context.getSharedPreferences("travel-account-$id", Context.MODE_PRIVATE), version)
    // Reads the active account's preferences, not the signed-in user's, and throws when no account
    // is active.
    fun marks(): MarkStore { val mirror=store(requireNotNull(activeAccountId)).prefs; return MarkStore(mirror, data.catalog) }
    fun markChanged(entry: Entry, mark: String, selected: Boolean) { marks().change(entry,mark,selected); revision++ }
    var authenticated by mutableStateOf(token!=null && userId!=null); internal set
    var busy by mutableStateOf(false); internal set; var message by mutableStateOf<String?>(null); internal set; var revision by mutableIntStateOf(0); internal set
    val profileKey get()=activeAccountId?.let{"account-$it"}?:"local"
    internal val version get()=data.classifierVersion+":"+data.placesVersion
    // Reading revision makes Compose recompute these values when it changes. With no user, pending
    // is 0 and statistics is null. Otherwise pending adds the visit queue size to the mark queue
    // size.
    val pending get()=revision.let{if(userId==null)0 else store().queue().size+MarkStore(store().prefs,data.catalog).queue().size}; val statistics get()=revision.let{if(userId==null)null else store().statistics()}
    var profileRevision by mutableIntStateOf(0); internal set
    // True only when the signed-in user is also the active account and that store's
    // download_prompt is set. The flag defaults to true for a store that was never initialized.
    var initialImport by mutableStateOf(authenticated&&activeAccountId==userId&&userId!=null&&store().prefs.getBoolean("download_prompt", !store().initialized())); internal set
    // Writes back the resolved values, so the legacy fallbacks above apply only on the first run.
    init { settings.edit().putBoolean("sync_enabled", syncEnabled).putString("active_account_id", activeAccountId).apply() }
    var author by mutableStateOf(settings.getString("author_passport",null)?.let{runCatching{JSONObject(it)}.getOrNull()}); private set
    // Returns null when there is no passport or its counts lack the kind's lowercase name.
    // authorVisited merges the region, city and place arrays into one set.
    fun authorCount(kind: Kind): Int? = author?.optJSONObject("counts")?.takeIf{it.has(kind.name.lowercase(Locale.ROOT))}?.optInt(kind.name.lowercase(Locale.ROOT)); val authorVisited get()=author?.optJSONObject("visited")?.let{v->listOf("region","city","place").flatMap{v.optJSONArray(it)?.strings().orEmpty()}.toSet()}.orEmpty()
    // A blank name, or the literal text "null", falls back to the default name.
    val authorName get()=author?.optString("nickname")?.takeIf{it.isNotBlank()&&it!="null"}?:"Автор проекта"
    var ratingRegion by mutableStateOf(settings.getString("rating_region",null)); private set
    private var startupAttempted=false
    // Any failure except cancellation is ignored, so the cached passport stays in use.
    fun refreshAuthor() { scope.launch { try { val passport=api.request("author"); settings.edit().putString("author_passport",passport.toString()).apply(); author=passport } catch (e: Exception) { if(e is CancellationException) throw e } } }
    fun setRatingVisible(show: Boolean) { if (busy || !authenticated) return; val current = token ?: return
        busy = true; message = null
        scope.launch { var saved = false
            // Ratings are refreshed only when saving succeeded. The finally block clears busy
            // first, so refreshRatings passes its busy check.
            try { api.request("account/rating", current, JSONObject().put("show", show)); saved = true } catch (error: Exception) { failed(error) } finally { busy = false }
            if (saved) refreshRatings() } }
    fun chooseRatingRegion(regionId: String) { ratingRegion = regionId; settings.edit().putString("rating_region", regionId).apply(); refreshRatings() }
    // A 401 sent with a token is retried once without a token. Any other failure is passed to the
    // caller.
    suspend fun sendReport(entry: Entry?, topic: String, text: String, contact: String) { val data = JSONObject().put("kind",entry?.kind?.name?.lowercase(Locale.ROOT)?:"app").put("object_id",entry?.id.orEmpty()).put("object_name",entry?.name.orEmpty()).put("topic",topic).put("message",text.trim()).put("contact",contact.trim()).put("source","android"); try { api.request("reports", token, data) } catch (error: ApiFailure) { if (error.status==401 && token!=null) api.request("reports", null, data) else throw error } }
    // Throws a 401 ApiFailure locally, with no request, when there is no token.
    suspend fun sendSuggestion(fields: Map<String,String>, photo: UploadFile?) = api.upload("suggestions", token ?: throw ApiFailure(401,"UNAUTHORIZED","Войдите, чтобы предложить место."), fields+("source" to "android"), photo)
    suspend fun mySuggestions() = api.request("suggestions", token ?: throw ApiFailure(401,"UNAUTHORIZED","Войдите, чтобы увидеть свои предложения.")).optJSONArray("suggestions")?.let{a->(0 until a.length()).mapNotNull{a.optJSONObject(it)}}.orEmpty()
    fun changeSyncEnabled(value: Boolean) { if (busy) return
        syncEnabled=value; settings.edit().putBoolean("sync_enabled",value).apply(); message=null
        // Turning sync on either recomputes initialImport for the active signed-in user or opens
        // sign-in. Turning it off only saves the flag.
        if(value){if(authenticated&&activeAccountId==userId){initialImport=store().prefs.getBoolean("download_prompt", !store().initialized())}else authVisible=true} }
    var authVisible by mutableStateOf(false)
    fun openSignIn(){ if(busy) return; if(!syncEnabled) changeSyncEnabled(true) else authVisible=true }
    fun authenticate(email: String, password: String, nicknameInput: String, register: Boolean) { if(busy) return; busy=true; message=null
        scope.launch { this@OnlineController.authenticate(email, password, register, nicknameInput) } }
    // The store is captured before the launch, so the coroutine keeps working on the account
    // chosen at call time.
    fun initialize(download: Boolean) { if(!syncEnabled||!catalogReady||busy||!authenticated) return
        val sync=store(); busy=true; message=null
        scope.launch { this@OnlineController.initialize(download, sync) } }

    // Throws when no account is active. Bumping revision refreshes pending.
    fun changed(entry: Entry, visited: Boolean, manual: Set<String>) { val uid=requireNotNull(activeAccountId)
        store(uid).save(manual, listOf(VisitEvent.create(entry, visited))); revision++ }
    // startupAttempted is set even when the later checks fail, so later calls do nothing.
    // Automatic sync runs only when no initial import is waiting.
    fun resume() { if(catalogReady&&!startupAttempted){startupAttempted=true; if(syncEnabled&&authenticated&&activeAccountId==userId){initialImport=store().prefs.getBoolean("download_prompt",!store().initialized());if(!initialImport)syncVisits(syncEnabled)}} }
    // Returns without a message while an import is waiting or the store is not initialized. The
    // user id and token are captured so that a sign-out during the sync does not change what is
    // sent.
    fun syncVisits(refreshRatingsAfter: Boolean = false) { if(!syncEnabled||!catalogReady||busy)return; if(!authenticated||activeAccountId!=userId) { authVisible=true; return } ; if(initialImport||!store().initialized()) return
        val uid=requireNotNull(userId); val current=requireNotNull(token)
        val sync=store(uid); busy=true; message=null
        scope.launch { this@OnlineController.syncVisits(sync, current, uid, refreshRatingsAfter) } }
    fun refreshRatings() { if(!syncEnabled||!catalogReady||busy||initialImport) return; if(!authenticated||activeAccountId!=userId){authVisible=true;return}; val current=requireNotNull(token)
        val sync=store(); busy=true; message=null
        scope.launch { try {
            // A stored region is used only while it still exists in the catalog
            val region=ratingRegion?.takeIf{id->data.catalog.regions.any{it.id==id}}
            // The region id is URL-encoded, so "a b" becomes "statistics?region=a+b".
            val path=region?.let{"statistics?region="+URLEncoder.encode(it,"UTF-8")}?:"statistics"
            sync.saveStatistics(api.request(path, current)); revision++; message="Рейтинг обновлён"
        } catch (e: Exception) { failed(e) } finally { busy=false } } }
    fun sync() { if(!catalogReady||busy||initialImport)return; busy=true; message=null; catalogMessage="Проверка каталогов…"
        scope.launch { var refreshed=false
            try {
                // refresh returns null when nothing changed. The current data is then kept, but
                // catalogReady is still set.
                val updated=CatalogCache(context, api).refresh(); val text=if(updated==null) "Каталоги актуальны" else "Каталоги обновлены"; updateCatalog(updated ?: data,true,text); onCatalogUpdated(data,text); refreshed=true
            }
            catch (e: Exception) { if(e is CancellationException) throw e; val text="Не удалось обновить каталоги. Используется сохранённая копия. Повторите синхронизацию."; catalogMessage=text; onCatalogUpdated(data,text); failed(e) }
            finally{busy=false}
            // This runs after finally has cleared busy, and only after a successful refresh, so
            // syncVisits can pass its busy check.
            if(refreshed&&syncEnabled) syncVisits(true) } }

    // Compares by identity, so only a new AppData object bumps revision.
    fun updateCatalog(value: AppData, ready: Boolean, status: String?) { if(data!==value){data=value;revision++}; catalogReady=ready; catalogMessage=status }
    // The token is captured before launching, so logout works on the session that was current when
    // it was called.
    fun logout() { if(busy)return; val current=token; busy=true; scope.launch{this@OnlineController.logout(current)} }

    // Cancellation is rethrown. An UNAUTHORIZED code clears the token and vault. An IOException
    // gets the offline message; anything else shows its own message or a generic one.
    internal fun failed(e: Exception) { if(e is CancellationException) throw e; if(e is ApiFailure && e.code=="UNAUTHORIZED"){token=null;authenticated=false;vault.write(null)}; message=if(e is IOException)"Нет связи с сервером. Локальные отметки сохранены." else e.message ?: "Не удалось выполнить запрос." }
}
