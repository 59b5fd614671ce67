/*
 * Builds a calendar insert Intent from string event fields and starts the app that handles it.
 * Creating a CalendarHandler runs insertEvent at once, so construction is the whole action. Dates
 * go through CalendarParser.parseDateTime and the recurrence JSON through
 * CalendarParser.parseRecurrence. A missing start, an unreadable date or recurrence, or no
 * matching app stops the flow with a remote log and nothing is launched.
 */
package com.zendelia.visx.sdk.mraid.calendar

import android.content.Intent
import android.provider.CalendarContract
import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.LogType
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.logger.VisxLogLevel
import java.text.ParseException

/**
 * Opens the device calendar app to insert an event built from the given parameters
 */
internal class CalendarHandler(
    private val manager: VisxAdSDKManager,
    eventID: String,
    private val description: String,
    private val location: String,
    private val summary: String,
    private val start: String,
    private val end: String,
    private val status: String,
    private val transparency: String,
    private val recurrence: String,
    private val reminder: String
) {

    companion object {
        private val TAG: String = CalendarHandler::class.java.simpleName
    }

    init {
        insertEvent()
    }

    /**
     * Each failure path returns before startActivity, so a partly built Intent is never sent.
     */
    private fun insertEvent() {
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
        }
        // Without an app for ACTION_INSERT, the event editor is asked for through ACTION_EDIT.
        if (intent.resolveActivity(manager.context.packageManager) == null) {
            // setAction returns the same Intent, so the MIME type is set on it; setType also
            // clears the data URI set above, so this Intent is matched by type alone.
            intent.setAction(Intent.ACTION_EDIT).type = "vnd.android.cursor.item/event"
        }

        // Check that there is an Activity that can handle this Intent (in this case, the calendar app).
        if (intent.resolveActivity(manager.context.packageManager) != null) {

            with(intent) {

                // An empty string means the field is absent, so no extra is added for it.
                if (location.isNotEmpty()) {
                    putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                }

                if (summary.isNotEmpty()) {
                    putExtra(CalendarContract.Events.TITLE, summary)
                }

                if (description.isNotEmpty()) {
                    putExtra(CalendarContract.Events.DESCRIPTION, description)
                }

                // Start is required: an empty start only logs and returns, while an unreadable
                // start also fires an error on the ad view. Input is a date and time followed by a
                // six-character offset such as +02:00.
                if (start.isNotEmpty()) {
                    try {
                        val startTime = CalendarParser.parseDateTime(start)
                        // Date.time gives epoch milliseconds, the unit EXTRA_EVENT_BEGIN_TIME
                        // takes.
                        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.time)
                    } catch (e: ParseException) {
                        val errorMessage = "Date format for start time is invalid."
                        manager.adView?.fireError(errorMessage, "createCalendarEvent")
                        VISXLog.log(LogType.REMOTE_LOGGING, TAG, "MraidCreateCalenderFailed $errorMessage", VisxLogLevel.INFO, "initCalendarEvent", manager)
                        return
                    }
                } else {
                    val errorMessage = "Start time null or empty"
                    VISXLog.log(LogType.REMOTE_LOGGING, TAG, "MraidCreateCalenderFailed $errorMessage", VisxLogLevel.INFO, "initCalendarEvent", manager)
                    return
                }

                // End is optional; when empty, no end extra is set, but an unreadable end aborts
                // like a bad start.
                if (end.isNotEmpty()) {
                    try {
                        val endTime = CalendarParser.parseDateTime(end)
                        putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.time)
                    } catch (e: ParseException) {
                        val errorMessage = "Date format for end time is invalid."
                        manager.adView?.fireError(errorMessage, "createCalendarEvent")
                        VISXLog.log(LogType.REMOTE_LOGGING, TAG, "MraidCreateCalenderFailed $errorMessage", VisxLogLevel.INFO, "initCalendarEvent", manager)
                        return
                    }
                }


                // Only tentative, confirmed and cancelled map to a status; pending, empty or any
                // other value leaves STATUS unset.
                if (status.isNotEmpty() && status != "pending") {
                    if (status == "tentative") {
                        putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_TENTATIVE)
                    } else if (status == "confirmed") {
                        putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
                    } else if (status == "cancelled") {
                        putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)
                    }
                }

                // Only the exact value transparent marks the event free; any other value leaves
                // AVAILABILITY unset.
                if (transparency.isNotEmpty() && (transparency == "transparent")) {
                    putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE)
                }

                if (recurrence.isNotEmpty()) {
                    try {
                        // parseRecurrence returns null when the JSON cannot be read, so RRULE may
                        // be stored as null; the ParseException comes from its expires date.
                        putExtra(CalendarContract.Events.RRULE, CalendarParser.parseRecurrence(recurrence))
                    } catch (e: ParseException) {
                        val errorMessage = "Date format for recurrence expiration date is invalid."
                        manager.adView?.fireError(errorMessage, "createCalendarEvent")
                        VISXLog.log(LogType.REMOTE_LOGGING, TAG, "MraidCreateCalenderFailed $errorMessage", VisxLogLevel.INFO, "initCalendarEvent", manager)
                        return
                    }
                }

            }

            // Reached only when the start parsed and any end and recurrence given parsed too.
            manager.context.startActivity(intent)
        } else {
            // Unlike the parse failures, a missing calendar app is only logged and no error
            // reaches the ad view.
            val errorMessage = "Calendar Application NOT found on device!"
            VISXLog.log(LogType.REMOTE_LOGGING, TAG, "MraidCreateCalenderFailed $errorMessage", VisxLogLevel.INFO, "initCalendarEvent", manager)
        }
    }
}
