/*
 * Performs one blocking HTTPS request and returns its status, body, content type and method as a
 * Response. Headers collected by addRequestHeader are applied to the connection, and a POST writes
 * its data as UTF-8. The reply is read line by line from the input or error stream, and the
 * connection is closed afterwards.
 */
package com.zendelia.visx.sdk.connection

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection

class HttpClient {

    /**
     * Stays null until the first addRequestHeader call; adding an existing key replaces its
     * earlier value.
     */
    var requestHeaders: HashMap<String, String>? = null
    /**
     * In milliseconds. The connect timeout is fixed at 10000 below.
     */
    var readTimeout = 15000

    fun execute(method: HttpConnection.HttpMethod, url: String?, data: String?): Response {
        var result = ""
        var statusCode = 0
        var contentType: String? = null
        val format = Charset.forName("utf-8")
        // Because of this cast, a plain http URL fails here with a ClassCastException, which
        // propagates to the caller.
        val connection = URL(url).openConnection() as HttpsURLConnection

        requestHeaders?.keys?.forEach { key ->
            connection.addRequestProperty(key, requestHeaders!![key])
        }

        connection.requestMethod = method.name
        connection.readTimeout = readTimeout
        connection.connectTimeout = 10000

        if (method === HttpConnection.HttpMethod.POST) {
            connection.doOutput = true
            // use closes the output stream once the body has been written.
            connection.outputStream.use {
                val byteData = data?.toByteArray(format)
                val length = byteData?.size ?: 0
                it.write(byteData, 0, length)
            }
        }
        try {
            // Reading responseCode sends the request and waits for the reply. If an IOException is
            // thrown here, no Response is returned, but the finally block still disconnects.
            statusCode = connection.responseCode
            connection.contentType?.also {
                contentType = it
            }

            // Only 200 and 201 are read from inputStream; every other status is read from
            // errorStream, which is null when the reply has no body (e.g. 204) and then reads as "".
            val bufferedInputStream = if (connection.responseCode != HttpURLConnection.HTTP_OK && connection.responseCode != HttpURLConnection.HTTP_CREATED) {
                val stream = BufferedInputStream(connection.errorStream ?: ByteArrayInputStream(ByteArray(0)))
                Log.i("HttpClient", "HttpClient ResponseCode NON-20X: ${connection.responseCode}")
                stream
            } else {
                val stream = BufferedInputStream(connection.inputStream)
                Log.i("HttpClient", "HttpClient ResponseCode 20X OK")
                stream
            }

            val bufferedReader = BufferedReader(InputStreamReader(bufferedInputStream))
            val stringBuilder = StringBuilder()
            var line = bufferedReader.readLine()

            // Every line gets a trailing newline, so a non-empty body always ends with \n, and
            // \r\n line endings become \n.
            while (line != null) {
                stringBuilder.append(line).append("\n")
                line = bufferedReader.readLine()
            }
            result = stringBuilder.toString()
        } finally {
            connection.disconnect()
        }

        // contentType stays null when the server sends no Content-Type header.
        return Response(statusCode, result, contentType, method.name)
    }

    inner class Response(
        val statusCode: Int,
        val body: String?,
        val contentType: String?,
        val method: String?
    )

    fun addRequestHeader(key: String, value: String) {
        if (requestHeaders == null) {
            requestHeaders = HashMap()
        }
        requestHeaders?.put(key, value)
    }
}
