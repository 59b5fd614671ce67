/*
 * Requests and releases transient audio focus through AudioManager, choosing the call by API
 * level: Android O and later use one AudioFocusRequest made at construction, older versions use
 * the stream-based calls with no listener. A caller pairs each requestAudioFocus with a later
 * abandonAudioFocus.
 */
package com.zendelia.visx.sdk.util.media

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Takes audio focus while the ad's video plays with sound, so other apps pause or duck.
 */
class AudioFocusHandler(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Built once so that abandonAudioFocusRequest gets the same request object that was granted;
     * it is null below O, which sends both methods down the older branch.
     */
    private val focusRequest: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
        } else null

    fun requestAudioFocus() {
        if (focusRequest != null) {
            audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    fun abandonAudioFocus() {
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }
}
