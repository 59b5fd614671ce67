/*
 * Sends SDK log events to two remote endpoints and keeps a local copy in a file in app storage.
 * report builds an error-report JSON with a UTC timestamp and the calling method, posts it, and
 * then hands the same message to sendCloudLog at ERROR level. sendCloudLog wraps the message,
 * severity, labels and method into a one-element JSON array, posts it, and appends the raw message
 * to visx_logs.log through writeToLogFile. Both posts go through HttpConnection with a main-looper
 * Handler and do not wait for a reply.
 */
package com.zendelia.visx.sdk.logger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.connection.HttpConnection
import com.zendelia.visx.sdk.remote_config.model.ParametersItem
import com.zendelia.visx.sdk.remote_config.validator.ConfigValidatorUtil
import com.zendelia.visx.sdk.util.Convert
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Construction runs validateItems, which logs the parameter items that do not fit their type.
 */
internal class VisxRemoteLogger(items: ArrayList<ParametersItem>?) {

    init {
        validateItems(items)
    }

    companion object {
        private const val TAG = "VISX_SDK --->"

        /**
         * A null or empty list logs nothing. Otherwise every item that
         * ConfigValidatorUtil.validate rejects gets one warning with its key, and the list itself
         * is not changed.
         */
        fun validateItems(items: ArrayList<ParametersItem>?) {
            items?.takeIf { it.isNotEmpty() }?.let {
                it.filterNot { item -> ConfigValidatorUtil.validate(item) }.forEach { item -> Log.w(TAG, "Invalid remote logging parameter: ${item.key}") }
            }
        }

        fun report(
            manager: VisxAdSDKManager,
            message: String,
            methodName: String,
            labels: HashMap<String, String>?
        ) {
            var payload = ""
            val url =
                "https://logging.example/remote-logging/remote-error"

            // The literal 'Z' is correct only because the zone is set to UTC on the next line.
            val simpleDateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val eventTime = simpleDateFormat.format(Date())
            //workaround for the apostrophe character
            val msg = message.replace("’".toRegex(), "'")
            try {
                val context = JSONObject().apply {
                    put("reportLocation", JSONObject().apply {
                        // lineNumber is always 0 and filePath is a fixed package path, so only
                        // functionName varies by caller.
                        put("lineNumber", 0)
                        put(
                            "filePath",
                            "/com/zendelia/visx/sdk/android"
                        )
                        put("functionName", methodName)
                    })
                }

                payload = JSONObject().apply {
                    put("message", msg)
                    put("eventTime", eventTime)
                    put("serviceContext", JSONObject().apply {
                        put("service", "VISX SDK")
                        put("version", "null")
                        put("resourceType", "global")
                    })
                    put("context", context)
                }.toString()
            } catch (e: JSONException) {
                Log.w(TAG, e)
            }
            // A plain main-looper handler drops the messages, so a failed log POST is no ad failure.
            val responseHandler = Handler(Looper.getMainLooper())
            HttpConnection(responseHandler).enqueue(HttpConnection.HttpMethod.POST, url, payload)

            // Every report therefore also produces a cloud log entry and a write to the log file.
            sendCloudLog(manager, message, VisxLogLevel.ERROR, methodName, labels)
        }

        fun sendCloudLog(
            manager: VisxAdSDKManager,
            message: String,
            logLevel: VisxLogLevel,
            methodName: String,
            labels: HashMap<String, String>?
        ) {
            val simpleDateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val eventTime = simpleDateFormat.format(Date())
            //workaround for the apostrophe character
            val msg = message.replace("’".toRegex(), "'")

            val cloudLoggingUrl =
                "https://logging.example/remote-logging/remote-logs"
            val cloudLoggingPayload = JSONArray().apply {
                put(JSONObject().apply {
                    try {
                        put("message", msg)
                        // The enum is put as an object and ends up as its text in the serialized
                        // JSON.
                        put("severity", logLevel)
                        put("timestamp", eventTime)
                        put("labels", JSONObject().apply {
                            // A null or empty map leaves labels as an empty object.
                            labels?.takeIf { it.isNotEmpty() }?.forEach { label ->
                                put(label.key, label.value)
                            }
                        })
                        put("sourceLocation", JSONObject().apply {
                            put("function", methodName)
                        })
                        put("resource", JSONObject().apply { put("type", "global") })
                    } catch (e: JSONException) {
                        Log.w(TAG, e)
                        e.printStackTrace()
                    }
                })
            }
            val cloudLoggingResponseHandler = Handler(Looper.getMainLooper())
            val cloudLoggingHttpConnection = HttpConnection(cloudLoggingResponseHandler)
            cloudLoggingHttpConnection.enqueue(
                HttpConnection.HttpMethod.POST,
                cloudLoggingUrl,
                cloudLoggingPayload.toString()
            )
            // The original message is written here, not the apostrophe-replaced msg.
            writeToLogFile(manager.getContext(), message)
        }

        /**
         * Appends to visx_logs.log in app storage, creating it private when absent; at the size
         * limit the file is started again with this message.
         */
        private fun writeToLogFile(context: Context, payload: String) {
            val limit =
                ""
            // trimIndent drops the leading and trailing blank lines, so a single-line message
            // becomes a newline followed by the message, which separates entries in the file.
            val adLog =
                """

            $payload
            """.trimIndent()
            val file = File(context.applicationContext.filesDir, "visx_logs.log")
            if (file.exists()) {
                // Integer division rounds down: 460,799 bytes gives 449 KB, and 460,800 bytes
                // gives 450 KB.
                val fileSize = file.length() / 1024 //divide by 1024 to get size in kilobyte
                // A positive parsed limit is the cap in KB, and a parsed limit of zero falls back
                // to 450 KB. At 449 KB the entry is appended; at 450 KB the branch below rewrites
                // the file with only this entry.
                if ((Convert.parseLimit(limit) > 0 && fileSize < Convert.parseLimit(
                        limit
                    )) || (Convert.parseLimit(limit) == 0L && fileSize < 450)
                ) {
                    try {
                        //true to set append to file flag
                        val buf = BufferedWriter(FileWriter(file.absoluteFile, true))
                        buf.write(adLog)
                        // Closing flushes the buffered text to the file.
                        buf.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        //false to write the file anew
                        val buf = BufferedWriter(FileWriter(file.absoluteFile, false))
                        buf.write(adLog)
                        buf.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else {
                try {
                    // MODE_PRIVATE creates the file so that only this app can read it. This branch
                    // runs only on the first write, when the file does not yet exist.
                    context.openFileOutput("visx_logs.log", Context.MODE_PRIVATE).use { fOut ->
                        OutputStreamWriter(fOut).use { writer ->
                            writer.write(adLog)
                            writer.flush()
                        }
                    }
                } catch (e: IOException) {
                    Log.w(TAG, e)
                    e.printStackTrace()
                }
            }
        }
    }
}
