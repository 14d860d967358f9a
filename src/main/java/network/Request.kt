package network

import android.net.Uri
import interceptor.Interceptor
import model.EncryptionKey
import org.json.JSONObject

/**
 * Part of API layer
 * This is the immutable class used to represent the API request.
 * @see RequestBuilder
 * use [RequestBuilder] for creating the object of this class.
 */
data class Request(
    val requestType: RequestType,
    val headers: MutableMap<String, String>,
    val requestBody: JSONObject?,
    val contentType: String,
    val uri: Uri,
    val timeOut: Int,
    val shouldLogRequest: Boolean,
    val interceptors: MutableList<Interceptor>,
    val networkDataEncryptionKey: EncryptionKey,
    val shouldCloseConnectionAfterRequest: Boolean,
    val shouldAuthenticateRequest: Boolean
)
