/*
 * Performs HTTP requests over HttpURLConnection on the IO dispatcher and wraps the outcome in
 * NetworkResponse. The GET, PUT and POST helpers all go through request, passing a reader that
 * turns the response stream into a String. request applies the RequestConfig2 timeouts, redirect
 * rule and headers, writes any body, and then hands the input stream to the caller's block.
 * Exceptions raised along the way come back as a NetworkError rather than being thrown.
 */
package app.network

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A basic [NetworkController] implementation based on [HttpURLConnection]
 */
class HttpNetworkController(private val context: Context) : NetworkController {
    override suspend fun getRequest(url: String, config: RequestConfig2): NetworkResponse<String> {
        return request<String>(url, null, "GET", config) {
            it.readAsString()
        }
    }

    override suspend fun putRequest(url: String, body: String?, config: RequestConfig2): NetworkResponse<String> {
        return request<String>(url, body, "PUT", config) {
            it.readAsString()
        }
    }

    override suspend fun postRequest(url: String, body: String?, config: RequestConfig2): NetworkResponse<String> {
        return request<String>(url, body, "POST", config) {
            it.readAsString()
        }
    }

    override suspend fun <T> request(
        url: String,
        body: String?,
        method: String,
        config: RequestConfig2,
        block: suspend (InputStream) -> T
    ): NetworkResponse<T> = withContext(Dispatchers.IO) {
        // Stays 0 when the failure comes before a connection exists, for example while parsing the
        // URL; otherwise the finally block sets it for the error result.
        var responseCode = 0
        return@withContext try {
            val con = URL(url).openConnection() as HttpURLConnection
            try {
                con.apply {
                    instanceFollowRedirects = config.followRedirects
                    readTimeout = config.readTimeout
                    connectTimeout = config.connectTimeout

                    requestMethod = method
                    // For PATCH, the method is replaced with POST and the intended verb travels in
                    // the X-HTTP-Method-Override header.
                    if (method == "PATCH") {
                        requestMethod = "POST"
                        setRequestProperty("X-HTTP-Method-Override", "PATCH")
                    }

                    setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context))
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("Accept-Language", "en-us")
                    // These are applied after the defaults, so a caller header with the same name,
                    // such as Accept, replaces the default value.
                    config.additionalHeaders.forEach {
                        setRequestProperty(it.key, it.value)
                    }

                    when {
                        // A body is sent only for POST, PUT or PATCH. The fixed length is the byte
                        // count, so a 3-character string containing one two-byte UTF-8 character
                        // streams 4 bytes.
                        body != null && listOf("POST", "PUT", "PATCH").contains(method) -> {
                            val bodyBytes = body!!.toByteArray()
                            setFixedLengthStreamingMode(bodyBytes.size)
                            doOutput = true
                            OutputStreamWriter(this.outputStream, Charsets.UTF_8).use {
                                it.write(body)
                            }
                        }
                    }
                }

                // contentLengthLong needs API 24, and both forms give -1 when the length is
                // unknown.
                val contentLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    con.contentLengthLong
                } else {
                    con.contentLength.toLong()
                }

                NetworkResponse.NetworkSuccess(
                    responseCode = con.responseCode,
                    body = block(con.inputStream),
                    headerFields = con.headerFields,
                    contentLength = contentLength
                )
            } finally {
                /** Read the response code before disconnecting. */
                responseCode = con.responseCode
                con.disconnect()
            }
        } catch (e: Exception) {
            // An exception thrown by block while reading also ends up here, carrying the last
            // known response code and the exception text.
            NetworkResponse.NetworkError(responseCode, e.toString())
        }
    }
}
