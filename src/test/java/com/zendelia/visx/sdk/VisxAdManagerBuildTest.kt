/*
 * Checks that building an ad manager with no ad unit id reports one final failure with code -1
 * through the tracker and that nothing else follows.
 */
package com.zendelia.visx.sdk

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisxAdManagerBuildTest {

    @Test
    fun buildWithoutAdUnitIdReportsFailureAndStartsNoRequest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tracker = RecordingTracker()

        VisxAdManager.Builder().context(activity).callback(tracker).build()
        // A request would announce itself, and its retries would follow within seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        // Exactly one event and no onAdRequestStarted, so no request began.
        assertEquals(listOf("onAdLoadingFailed:-1:true"), tracker.events)
    }
}
