package ru.bribevia.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Reports, suggestions and the author's passport. */
class CommunityJobsTest : ServerJobs() {

    /** Reports: a report about the app (no entry) and one about an entry reach the server, which checks the text. */
    @Test
    fun reportsReachTheServer() {
        start()
        click("О приложении")
        click("Сообщить об ошибке")
        type("Подробности", "Ой") // the server wants at least 5 characters about the app
        click("Отправить")
        waitFor(hasText("Не удалось отправить жалобу. Проверьте соединение и попробуйте позже."))
        type("Подробности", "Карта не масштабируется")
        click("Отправить")
        waitFor(hasText("Спасибо! Жалоба принята и будет рассмотрена модерацией."))
        click("Закрыть")
        click("Владимирская область")
        click("⚑ Сообщить об ошибке")
        click("Отправить")
        waitFor(hasText("Спасибо! Жалоба принята и будет рассмотрена модерацией."))
    }

    /** Suggest a place: signed out the form asks for an account; signed in a place with a photo is sent and listed in "Мои предложения". */
    @Test
    fun suggestPlaceWithPhoto() {
        val photo = Uri.parse("content://$PHOTOS/bell-tower.png")
        Robolectric.setupContentProvider(Photos::class.java, PHOTOS)
        shadowOf(context.contentResolver).registerInputStreamSupplier(photo) { File("stubs/catalog/media/place-rostov-kremlin-1.png").inputStream() }
        val place = unique("Звонница")
        val scenario = start()
        click("О приложении")
        click("Предложить место")
        click("Войти или создать аккаунт")
        register(unique("suggest") + "@example.ru", unique("Краевед"))
        importAnswer("Получить")
        click("Города 0/12")
        waitFor(hasSetTextAction()).setText("Мышкин")
        click("Города «Мышкин» нет в каталоге")
        click("Предложить это место")
        waitFor(hasSetTextAction() and hasText("Мышкин"))
        click("выберите регион")
        click("Ярославская область", inDialog = true)
        // The form's fields in order: locality, place name, what is interesting, where it is.
        val fields = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.onAllNodes(fields)[1].setText(place)
        rule.onAllNodes(fields)[2].setText("Звонница XVII века с тринадцатью колоколами")
        click("Добавить фото")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        waitFor(hasText("Фото выбрано. Подойдёт JPEG, PNG или WebP до 10 МБ."))
        dialogBoxes()[1].performClick() // after "Не подписывать место моим ником": the photo consent
        click("Отправить на модерацию")
        waitFor(hasText("Спасибо! Предложение отправлено. Модераторы проверят место и заполнят карточку. Статус — в разделе «Мои предложения»."))
        click("Готово")
        click("О приложении")
        click("Предложить место")
        click("Мои предложения")
        waitFor(hasText(place))
    }

    /** Author passport: the author's passport from the server marks the author's places in the card and sets the goal in the passport. */
    @Test
    fun authorPassportInCardAndPassport() {
        val author = unique("Автор")
        // A stand-in of its own, told who the author is, whatever accounts other tests made first.
        val own = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--author", "$author@example.ru").redirectErrorStream(true).start()
        try {
            System.setProperty("bribevia.server", Regex("http://[0-9.]+:[0-9]+").find(own.inputStream.bufferedReader().readLine())!!.value)
            otherTraveller(author, "city" to "kazan016", "place" to "place-novgorod-kremlin")
            start()
            click("Республика Татарстан")
            waitFor(hasText("Отмечено в паспорте: $author"))
            click("Закрыть")
            tab("Паспорт")
            waitFor(hasText("До паспорта автора — 2 региона"))
        } finally {
            System.setProperty("bribevia.server", StubServer.origin)
            own.destroy()
        }
    }

    /** Answers only the photo's type; its bytes are registered with the content resolver. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private companion object {
        const val PHOTOS = "ru.bribevia.test.photos"
    }
}
