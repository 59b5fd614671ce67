/*
 * Reads the device's media volume and relays volume-change notifications. SettingsContentObserver
 * forwards each change it sees to a MediaChangeCallback, and getDeviceVolume reads the music
 * stream level as a percentage.
 */
package com.zendelia.visx.sdk.util.media

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel

internal class MediaVolumeHelper {
    interface MediaChangeCallback {
        fun onVolumeChange()
    }

    class SettingsContentObserver(handler: Handler?, private val callback: MediaChangeCallback) :
        ContentObserver(handler) {
        /**
         * Any change notification triggers onVolumeChange, and the Handler given to
         * ContentObserver decides the thread it runs on.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            callback.onVolumeChange()
        }
    }

    companion object {
        internal fun getDeviceVolume(context: Context, vasm: VisxAdSDKManager): Double {
            // This value is returned when any step throws.
            var volume = -1.0

            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val audioMax =
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
                val audioCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
                // Example: level 7 of a maximum of 15 gives about 46.67, a percentage rather than
                // a 0 to 1 fraction.
                volume = audioCurrent / audioMax * 100
            } catch (e: Exception) {
                VISXLog.log(
                    LogType.REMOTE_LOGGING,
                    "MediaVolumeHelper",
                    "AudioManagerFailed : " + Log.getStackTraceString(e),
                    VisxLogLevel.NOTICE,
                    "getDeviceVolume",
                    vasm
                )
            }
            return volume
        }
    }
}
