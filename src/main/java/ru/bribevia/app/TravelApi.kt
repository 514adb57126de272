package ru.bribevia.app

import org.json.JSONObject

/**
 * The app's server as the controller and the catalog cache see it. Both calls return the "data"
 * object of a successful answer and throw ApiFailure for an error answer.
 */
interface TravelApi {
    /** GET when body is null, otherwise POST with body as JSON; the token goes in as a bearer. */
    suspend fun request(path: String, token: String? = null, body: JSONObject? = null): JSONObject

    /** A multipart POST of the text fields and, when given, one file under the name "photo". */
    suspend fun upload(path: String, token: String, fields: Map<String, String>, file: UploadFile?): JSONObject
}
