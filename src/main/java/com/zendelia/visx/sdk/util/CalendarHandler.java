package com.zendelia.visx.sdk.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import com.zendelia.visx.sdk.VisxAdManager;
import com.zendelia.visx.sdk.adview.VisxAdView;

import java.text.ParseException;
import java.util.List;

/**
 * Builds a calendar ACTION_EDIT intent from ad-supplied strings and opens it. Construction alone
 * launches the editor.
 */
public class CalendarHandler {

	public final VisxAdManager adManager;

	public final VisxAdView adView;

	public final String description;

	public final String location;

	public final String title;

	public final String startTime;

	public final String endTime;

	public final String status;

	public final String transparency;
	
	public final String recurrenceRule;
	
	public final String organizer;

	public CalendarHandler(VisxAdManager adManager, String uid,
			String description, String location, String summary,
			String startTime, String endTime, String status,
			String transparency, String rrule, String organizer,
			VisxAdView adView) {
		this.adManager = adManager;
		this.adView = adView;

		this.description = description;
		this.location = location;
		this.title = summary;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.transparency = transparency;
		this.recurrenceRule = rrule;
		this.organizer = organizer;

		// Runs last because createCalendarEvent reads every field assigned above.
		createCalendarEvent();
	}

	public final void createCalendarEvent() {
		Intent goToCalendar = new Intent(Intent.ACTION_EDIT);
		goToCalendar.setType("vnd.android.cursor.item/event");

		// Checks for a matching activity first, because startActivity throws
		// ActivityNotFoundException when no app can handle the intent.
		List<ResolveInfo> list = this.adManager.getContext()
				.getPackageManager()
				.queryIntentActivities(goToCalendar, 0);

		if (!list.isEmpty()) {
			// Calendar app found, so put event details into it
			// ==========================
			// set mandatory fields
			// ==========================

			// location
			if (!TextUtils.isEmpty(location)) {
				goToCalendar.putExtra(Events.EVENT_LOCATION, location);
			}

			// title
			if (!TextUtils.isEmpty(title)) {
				goToCalendar.putExtra(Events.TITLE, title);
			}

			// description
			if (!TextUtils.isEmpty(description)) {
				goToCalendar.putExtra(Events.DESCRIPTION, description);
			}

			// starttime; without it no event is created
			if (TextUtils.isEmpty(startTime)) {
				// A null or empty start time silently cancels the event, with no log and no
				// launch.
				return;
			}
			try {
				// getTime yields epoch milliseconds, the unit EXTRA_EVENT_BEGIN_TIME expects.
				long startDate = CalendarParser.b(startTime).getTime();
				goToCalendar.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
						startDate);
			} catch (ParseException e) {
				this.adView.a("Date format for start time is invalid.", "createCalendarEvent");
				return;
			}

			// ==========================
			// set optional fields
			// ==========================

			// endTime
			if (!TextUtils.isEmpty(endTime)) {
				try {
					long endDate = CalendarParser.b(endTime).getTime();
					goToCalendar.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
							endDate);
				} catch (ParseException e) {
					this.adView.a("Date format for end time is invalid.", "createCalendarEvent");
					// A bad end time cancels the whole event, even though the end time is
					// optional.
					return;
				}
			}

			// status
			if (!TextUtils.isEmpty(status) && !status.equals("pending")) {
				if (status.equals("tentative")) {
					goToCalendar.putExtra(Events.STATUS, Events.STATUS_TENTATIVE);
				} else if (status.equals("confirmed")) {
					goToCalendar.putExtra(Events.STATUS, Events.STATUS_CONFIRMED);
				} else if (status.equals("cancelled")) {
					goToCalendar.putExtra(Events.STATUS, Events.STATUS_CANCELED);
				}
			}

			// transparency
			if (!TextUtils.isEmpty(transparency)) {
				if (transparency.equals("transparent")) {
					goToCalendar.putExtra(Events.CALENDAR_COLOR, 0);
				}
			}

			// recurrence rule
			if (!TextUtils.isEmpty(recurrenceRule)) {
				try {
					// A ParseException here also cancels the event.
					String rrule = CalendarParser.a(recurrenceRule);
					goToCalendar.putExtra(Events.RRULE, rrule);
				} catch (ParseException e) {
					this.adView.a("Date format for recurrence expiration date is invalid.", "createCalendarEvent");
					return;
				}
			}
			
			// organizer is not passed to the calendar
			TextUtils.isEmpty(organizer);

			// Reached only when every supplied date parsed.
			adManager.getContext().startActivity(goToCalendar);
		}else{
			Log.w("VISX_SDK", "Calendar Application NOT found on device!");
		}
	}
}
