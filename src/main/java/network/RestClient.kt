package network

import android.content.Context
import android.net.Uri
import com.prinovan.consumer.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import registry.InstanceRegistry
import sdk.SdkInstance

/**
 * Runs a [Request] over HttpURLConnection: interceptors first, in order, then headers, body and
 * timeout (seconds); answers with the status code and the body.
 */
object RestClient {
    /** Each SDK instance's authority handler, made on the instance's first request. */
    private val authorityHandlers = ConcurrentHashMap<SdkInstance, AuthorityHandler>()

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
        } catch (e: IOException) {
            // the authority could not be reached: the instance (by the appId header) blocks it
            InstanceRegistry.getInstance(intercepted.headers["appId"] ?: "")?.let { authorityHandlers[it] }
                ?.markAuthorityBlocked(intercepted.uri.encodedAuthority ?: "")
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The address of the data server: the `data_server_url` setting followed by the path, at the
     * first non-blocked authority of [sdkInstance] when it has one (none given: the setting's own).
     */
    fun uri(context: Context, path: String, sdkInstance: SdkInstance? = null): Uri {
        val uri = Uri.parse(context.getString(R.string.data_server_url) + path)
        val authority = sdkInstance?.let { instance ->
            authorityHandlers.getOrPut(instance) { AuthorityHandler(context.applicationContext, instance) }.getNonBlockedAuthority()
        } ?: return uri
        return uri.buildUpon().encodedAuthority(authority).build()
    }
}
