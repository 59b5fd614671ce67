package com.quanorel.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps track of whether the screen is on, from the SCREEN_ON and SCREEN_OFF broadcasts.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> screenOn = true
            Intent.ACTION_SCREEN_OFF -> screenOn = false
        }
    }

    companion object {
        @Volatile
        var screenOn = true
    }
}
