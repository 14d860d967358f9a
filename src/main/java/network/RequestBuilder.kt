package network

import android.net.Uri
import config.DefaultFlags
import exception.InvalidRequestException
import interceptor.Interceptor
import java.security.InvalidKeyException
import model.EncryptionKey
import org.json.JSONObject

/**
 * The defaults are a JSON content type, a timeout of 10, logging on, no interceptors, no body, the
 * default encryption key, and authentication taken from DefaultFlags.
 */
class RequestBuilder(
    private val uri: Uri,
    private val requestType: RequestType
) {
    /**
     * @suppress
     */
    private var headers: MutableMap<String, String> = mutableMapOf()

    /**
     * @suppress
     */
    private var contentType = "application/json"

    /**
     * @suppress
     */
    private var timeOut: Int = 10

    /**
     * @suppress
     */
    private var shouldLogRequest = true

    /**
     * @suppress
     */
    private var interceptors = mutableListOf<Interceptor>()

    /**
     * @suppress
     */
    private var networkDataEncryptionKey = EncryptionKey.default()

    /**
     * @suppress
     */
    private var requestBody: JSONObject? = null

    private var shouldCloseConnectionAfterRequest = false

    private var shouldAuthenticateRequest = DefaultFlags.shouldAuthenticateRequest()

    /**
     * Headers and interceptors are copied into new collections, so adding to this builder leaves
     * the source Request's maps and lists unchanged. The body and the key are reused as the same
     * objects.
     */
    constructor(request: Request) : this(request.uri, request.requestType) {
        this.headers = request.headers.toMutableMap()
        this.requestBody = request.requestBody
        this.contentType = request.contentType
        this.timeOut = request.timeOut
        this.shouldLogRequest = request.shouldLogRequest
        this.interceptors = request.interceptors.toMutableList()
        this.networkDataEncryptionKey = request.networkDataEncryptionKey
        this.shouldCloseConnectionAfterRequest = request.shouldCloseConnectionAfterRequest
        this.shouldAuthenticateRequest = request.shouldAuthenticateRequest
    }

    /**
     * Method to set the request body for this request.
     *  @param payload: the JSON payload in the form of [JSONObject]
     */
    fun setRequestBody(payload: JSONObject?): RequestBuilder {
        requestBody = payload
        return this
    }

    /**
     * Method to set header key and value for this request.
     * @param headerKey: The header key for this request
     * @param headerValue: The value of the header for this request
     */
    fun addHeader(headerKey: String, headerValue: String): RequestBuilder {
        // Setting an existing key replaces its earlier value.
        headers[headerKey] = headerValue
        return this
    }

    /**
     * Method to add a custom request interceptor.
     * @param interceptor: [Interceptor] custom inceptor.
     * See [Interceptor] for more details.
     */
    fun addInterceptor(interceptor: Interceptor): RequestBuilder {
        // Interceptors keep the order in which they were added.
        interceptors.add(interceptor)
        return this
    }

    /**
     * Method to add a list of custom request interceptor.
     * @param interceptors: [List] list of [Interceptor]
     * See [Interceptor] for more details.
     *
     * The interceptors are executed in an order in which these are added in the
     * builder.
     */
    fun addInterceptors(interceptors: MutableList<Interceptor>): RequestBuilder {
        this.interceptors.addAll(interceptors)
        return this
    }

    /**
     * Returns an instance of [Request]
     */
    fun build(): Request {
        // A body is rejected only for GET. Every other type may have a body or omit it.
        if (requestType == RequestType.GET && requestBody != null) {
            throw InvalidRequestException("GET request cannot have a body.")
        }
        // The key is validated only when encryption is enabled. An empty key or an empty version
        // then throws instead of building.
        if (networkDataEncryptionKey.isEnabled && (networkDataEncryptionKey.key.isEmpty()
                        || networkDataEncryptionKey.version.isEmpty())) {
            throw InvalidKeyException("Encryption key & version cannot be null.")
        }
        return Request(
            requestType, headers, requestBody, contentType, uri,
            timeOut, shouldLogRequest, interceptors, networkDataEncryptionKey,
            shouldCloseConnectionAfterRequest, shouldAuthenticateRequest
        )
    }

    /**
     * @suppress
     * Should close connection after network request is completed
     */
    fun setCloseConnectionAfterRequest(shouldCloseConnectionAfterRequest: Boolean)
            : RequestBuilder {
        this.shouldCloseConnectionAfterRequest = shouldCloseConnectionAfterRequest
        return this
    }

    /**
     * @suppress
     * Disables Internal request logging
     */
    fun disableRequestLogging(): RequestBuilder {
        this.shouldLogRequest = false
        return this
    }

    internal fun setNetworkDataEncryptionKey(key: EncryptionKey): RequestBuilder {
        this.networkDataEncryptionKey = key
        return this
    }

    internal fun setAuthenticateRequest(authenticate: Boolean): RequestBuilder {
        this.shouldAuthenticateRequest = authenticate
        return this
    }
}
