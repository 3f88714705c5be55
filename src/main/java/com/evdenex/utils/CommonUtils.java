/*
 * Small display helpers for the call log.
 */
package com.evdenex.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

	/**
	 * A call's time as a short string: the time of day (HH:mm) for a call made today, else the
	 * date in the phone's short date format.
	 */
	public static String getConversationDateString(long time, Context context) {
		Calendar now = Calendar.getInstance();
		Calendar call = Calendar.getInstance();
		call.setTimeInMillis(time);
		Date date = new Date(time);
		if (now.get(Calendar.YEAR) == call.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == call.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		}
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}
}
