package app.network

/**
 * The config of the request.
 * @param followRedirects Is follow redirects enable
 * @param readTimeout timeout in milliseconds
 * @param connectTimeout timeout in milliseconds
 */
class RequestConfig2(
    val followRedirects: Boolean = true,
    val readTimeout: Int = 30 * 1000,
    val connectTimeout: Int = 30 * 1000,
    val additionalHeaders: Map<String, String> = HashMap()
)
