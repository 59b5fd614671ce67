/*
 * Runs one HTTP request on its own thread and reports the outcome to a Handler as Message codes 0
 * to 3. enqueue stores the request, adds it to the shared ConnectionManager queue, and starts the
 * head of the queue when fewer than 10 connections are active. run performs the request with
 * HttpClient and, when it finishes, removes itself from the active list and starts the next queued
 * connection. Only non-POST responses are forwarded, with the status code and content type in the
 * message Bundle.
 */
package com.zendelia.visx.sdk.connection

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log

class HttpConnection(val handler: Handler) : Runnable {

    /**
     * Only consulted when configMode is true.
     */
    var configListener: ConfigResponseListener? = null
    var method: HttpMethod? = null
    var url: String? = null
    var data: String = ""
    var configMode: Boolean = false

    /**
     * The fields must be set here before run is called, since run reads method with !!.
     */
    fun enqueue(method: HttpMethod, url: String, data: String?) {
        this.method = method
        this.url = url
        this.data = data ?: ""

        if (ConnectionManager.instance == null) ConnectionManager.instance = ConnectionManager()

        ConnectionManager.instance?.let { connectionManager ->
            connectionManager.queue.add(this)
            // When 10 or more connections are active, this one waits in the queue until a
            // finishing connection starts it from run.
            if (connectionManager.activeConnections.size < 10) {
                // Start the next queued connection
                synchronized(connectionManager) {
                    if (connectionManager.queue.isNotEmpty()) {
                        // Starts the head of the queue, which may be an earlier connection rather
                        // than this one.
                        val runnable = connectionManager.queue[0]
                        connectionManager.queue.removeAt(0)
                        connectionManager.activeConnections.add(runnable)
                        Thread(runnable).start()
                    }
                }
            }
        }
        Log.i(TAG, "create() with method: ${method.name} url: $url data: $data")
    }

    override fun run() {
        // 0: request is being sent
        handler.sendMessage(Message.obtain(handler, 0))

        HttpClient().run {
            addRequestHeader("http.protocol.handle-redirects", "true")
            // Overrides the HttpClient default of 15000 ms with 25 seconds.
            readTimeout = 25000

            if (method == HttpMethod.POST) {
                addRequestHeader("Content-Type", "application/json")
                addRequestHeader("Accept", "*/*")
                addRequestHeader("token", "YOUR_API_TOKEN")
            }

            try {
                // Any exception from execute, timeouts included, becomes code 3 when in config
                // mode with a listener, and code 1 otherwise; the exception is sent as obj.
                handleResponse(execute(method!!, url, data))
            } catch (e: Exception) {
                if (configMode && configListener != null) {
                    // 3: config request failed
                    handler.sendMessage(Message.obtain(handler, 3, e))
                } else {
                    // 1: request failed
                    handler.sendMessage(Message.obtain(handler, 1, e))
                }
            }
        }

        if (ConnectionManager.instance == null) ConnectionManager.instance = ConnectionManager()

        ConnectionManager.instance?.let { connectionManager ->
            connectionManager.activeConnections.remove(this)
            // Start the next queued connection
            synchronized(connectionManager) {
                if (connectionManager.queue.isNotEmpty()) {
                    val runnable = connectionManager.queue[0]
                    connectionManager.queue.removeAt(0)
                    connectionManager.activeConnections.add(runnable)
                    Thread(runnable).start()
                }
            }
        }
    }

    fun handleResponse(response: HttpClient.Response) {
        // Forward all responses if the method is not a POST
        if (response.method != "POST") {

            val bundle = Bundle().apply {
                putString("contenttype_key", response.contentType)
            }

            // 2: response received
            val message = Message.obtain(handler, 2, response.body).apply {
                this.data = bundle.apply {
                    putInt("statuscode_key", response.statusCode)
                }
            }

            // The config listener receives the body directly, before the handler message is
            // queued.
            if (configMode && configListener != null) configListener?.onResponseReceivedListener(response.body)

            handler.sendMessage(message)
        }
    }

    interface ConfigResponseListener {
        fun onResponseReceivedListener(response: String?)
    }

    enum class HttpMethod {
        GET, POST
    }

    companion object {
        private const val TAG = "HttpConnection"
    }
}
