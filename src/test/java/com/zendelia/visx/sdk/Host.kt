package com.zendelia.visx.sdk

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn

/** What a host app brings to the tests: an activity, the stand-in servers, and a running main looper. */
object Host {
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Starts the stand-in servers once and empties their inventory and records. */
    fun server(): AdServerStandIn {
        AdServerStandIn.start()
        AdServerStandIn.reset()
        return AdServerStandIn
    }

    /** Runs the main looper, moving its clock on in small steps, until the condition holds. */
    fun runUntil(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}
