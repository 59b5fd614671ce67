/*
 * Downloads an http(s) image on a background thread into a temp file in the app's files directory.
 * It then inserts that file into the MediaStore image gallery and reports a
 * StorePictureTaskOutcome to the Callback on the main thread. The constructor starts the work. A
 * first connection only reads the Content-Type to choose a file extension, and a second stream
 * downloads the bytes. Next, external storage must be mounted before insertImage runs. Every path
 * writes one outcome before the callback is posted.
 */
package com.zendelia.visx.sdk.mraid.storepicture

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import com.zendelia.visx.sdk.logger.VISXLog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Executors

/**
 * A null imageUrl results in ERROR_INVALID_ARGUMENT.
 */
class StorePictureTask(val imageUrl: URL?, private val context: Context, private val callback: StorePictureTask.Callback) {
  /**
   * Written on the worker thread at the end of downloadPicture and read by notifyCallback on the
   * main thread.
   */
  private var outcome: StorePictureTaskOutcome? = null

  interface Callback {
    fun onTaskFinished(outcome: StorePictureTaskOutcome?)
  }

  private fun start() {
    // Each task gets its own single-thread executor, so network and file work stay off the
    // caller's thread. It is shut down once the download has run, which ends its thread.
    Executors.newSingleThreadExecutor().run { execute { downloadPicture(this@StorePictureTask) }; shutdown() }
  }

  companion object {
    private fun downloadPicture(task: StorePictureTask) {
      var err: StorePictureTaskOutcome? = null
      task.run {
        imageUrl?.let { imageUrl ->
          if (!imageUrl.toString().isEmpty() && isNetworkUrl(imageUrl)) {
            val sourceUrl = imageUrl.toString()
            var contentType = ""
            try {
              // If the header is missing or this request throws, contentType stays empty. The
              // exception is only logged, and the download is still attempted.
              val connection = URL(sourceUrl).openConnection()
              val map = connection.headerFields
              val size = map.size
              for (i in 0 until size) {
                if (map["Content-Type"] != null) {
                  contentType = if (map["Content-Type"]?.get(0) != null) {
                    map["Content-Type"]?.get(0) ?: ""
                  } else {
                    ""
                  }
                }
              }
            } catch (e: Exception) {
              Log.e("VISX-SDK", "getContentType with error: $e")
            }

            // The file name is the files directory, a fixed prefix, a random number from 0 to 999,
            // and the extension. For example, "image/png" might give
            // ".../visx_sdk_mraid_tmpfile_417.png". An unknown type gives a null extension, which
            // is concatenated as the text "null".
            val strImageName = (task.context.applicationContext.filesDir.absolutePath
              + "/visx_sdk_mraid_tmpfile_" + (Math.random() * 1000).toInt() + "."
              + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType))
            // Saves the image to a file
            var outputStream: FileOutputStream? = null
            var inputStream: BufferedInputStream? = null

            try {
              val conn: URLConnection = imageUrl.openConnection()
              conn.setRequestProperty("Content-Type", "image/*")

              conn.setRequestProperty("Accept", "image/*")

              conn.connect()

              inputStream = BufferedInputStream(imageUrl.openStream())
              outputStream = FileOutputStream(strImageName)
              // Copies the data in 1024-byte chunks until read returns -1 at the end of the
              // stream.
              val buf = ByteArray(1024)
              var n: Int
              while (inputStream.read(buf).also { n = it } != -1)
                outputStream.write(buf, 0, n)
              outputStream.flush()
              outputStream.close()
              inputStream.close()
            } catch (e: IOException) {
              // Any IOException while connecting, reading or writing gives ERROR_CONNECTION.
              // return@let only leaves the let lambda, so outcome is still assigned below.
              err = StorePictureTaskOutcome.ERROR_CONNECTION
              return@let
            } finally {
              // Both are closed on the failure path too; closing again after success does nothing.
              outputStream?.close()
              inputStream?.close()
            }

            val sdStatus = Environment.getExternalStorageState()
            // The state must be exactly MEDIA_MOUNTED, so read-only or removed storage both give
            // ERROR_NO_SD_CARD.
            if (sdStatus != Environment.MEDIA_MOUNTED) {
              err = StorePictureTaskOutcome.ERROR_NO_SD_CARD
            } else {
              try {
                // Copies the file into the gallery. The temp file is deleted only when this fails.
                // A null result is a failed insert, reported like the exceptions below.
                if (MediaStore.Images.Media.insertImage(context.contentResolver, strImageName, "", "") == null) {
                  File(strImageName).delete()
                  err = StorePictureTaskOutcome.ERROR_SAVING
                  return@let
                }
              } catch (e: FileNotFoundException) {
                File(strImageName).delete()
                VISXLog.logWarning("FileNotFoundException $e")
                err = StorePictureTaskOutcome.ERROR_SAVING
                return@let
              } catch (e: NullPointerException) {
                File(strImageName).delete()
                VISXLog.logWarning("NullPointerException $e")
                err = StorePictureTaskOutcome.ERROR_SAVING
                return@let
              } catch (e: OutOfMemoryError) {
                File(strImageName).delete()
                VISXLog.logWarning("OutOfMemoryError $e")
                // Running out of memory gets its own outcome, while every other insert failure is
                // ERROR_SAVING.
                err = StorePictureTaskOutcome.ERROR_IMAGE_TOO_BIG
                return@let
              } catch (e: IllegalArgumentException) {
                File(strImageName).delete()
                VISXLog.logWarning("IllegalArgumentException $e")
                err = StorePictureTaskOutcome.ERROR_SAVING
                return@let
              }
              // Reached only when insertImage returned a non-null value. The temp file stays in
              // the files directory.
              err = StorePictureTaskOutcome.SUCCESS
            }
          } else {
            err = StorePictureTaskOutcome.ERROR_INVALID_ARGUMENT
          }
        } ?: run {
          err = StorePictureTaskOutcome.ERROR_INVALID_ARGUMENT
        }
        outcome = err
      }
      // The callback is posted to the main looper for every outcome, since it touches the ad's
      // WebView.
      Handler(Looper.getMainLooper()).post { notifyCallback(task) }
    }

    private fun notifyCallback(task: StorePictureTask) {
      task.callback.onTaskFinished(task.outcome)
    }

    private fun isNetworkUrl(url: URL): Boolean {
      val protocol = url.protocol
      // The comparison ignores case, so "HTTPS" is accepted too.
      return protocol.equals("http", ignoreCase = true) || protocol.equals("https", ignoreCase = true)
    }
  }

  init {
    // The init is placed last, so outcome and the constructor properties are set before the worker
    // thread starts.
    start()
  }
}
