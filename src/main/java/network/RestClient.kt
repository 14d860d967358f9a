package network

import android.content.Context
import android.net.Uri
import com.prinovan.consumer.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs a [Request] over HttpURLConnection: interceptors first, in order, then headers, body and
 * timeout (seconds); answers with the status code and the body.
 */
object RestClient {
    fun execute(request: Request): Response {
        val intercepted = request.interceptors.fold(request) { current, interceptor -> interceptor.intercept(current) }
        val connection = URL(intercepted.uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = intercepted.requestType.name
            connection.connectTimeout = intercepted.timeOut * 1000
            connection.readTimeout = intercepted.timeOut * 1000
            connection.setRequestProperty("Content-Type", intercepted.contentType)
            intercepted.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (intercepted.shouldCloseConnectionAfterRequest) connection.setRequestProperty("Connection", "close")
            intercepted.requestBody?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return Response(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The address of the data server: the `data_server_url` setting followed by the path.
     */
    fun uri(context: Context, path: String): Uri =
        Uri.parse(context.getString(R.string.data_server_url) + path)
}
