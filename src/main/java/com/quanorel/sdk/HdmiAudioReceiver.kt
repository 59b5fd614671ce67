package com.quanorel.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Keeps track of whether audio is routed to an HDMI device, from the
 * android.media.action.HDMI_AUDIO_PLUG broadcast.
 */
class HdmiAudioReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_HDMI_AUDIO_PLUG) {
            hdmiAudioPlugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1
        }
    }

    companion object {
        @Volatile
        var hdmiAudioPlugged = false
    }
}
