/*
 * Formats epoch milliseconds as a date in the device's default time zone.
 */
package com.ld.standard.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** Milliseconds as year-month-day, e.g. 2016-03-01. */
	public static String getYMDStr(long time) {
		// A new formatter is made each call.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}
}
