package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the server's UTC form ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as presence expiry times are
 * sent) and their local display forms.
 */
public class TimeFormatter {

	private static SimpleDateFormat serverFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String formatDate(Date date) {
		return serverFormat().format(date);
	}

	public static Date parseDate(String text) throws ParseException {
		return serverFormat().parse(text);
	}

	public static Date now() {
		return new Date();
	}

	public static String getTimestamp() {
		return formatDate(now());
	}

	public static Date addMinutes(int minutes, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	public static Date getEndOfDay() {
		return endOfDay(Calendar.getInstance()).getTime();
	}

	/**
	 * The last day of the current week (by the locale's first weekday) at 23:59:59.
	 */
	public static Date getEndOfWeek() {
		Calendar calendar = endOfDay(Calendar.getInstance());
		int daysLeft = (calendar.getFirstDayOfWeek() + 6 - calendar.get(Calendar.DAY_OF_WEEK)) % 7;
		calendar.add(Calendar.DAY_OF_YEAR, daysLeft);
		return calendar.getTime();
	}

	private static Calendar endOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Only a time still to come is valid.
	 */
	public static boolean isValidDate(Date date) {
		return date != null && date.after(new Date());
	}

	/**
	 * Local date and time of a server-form date; text that does not parse is returned as it is.
	 */
	public static String localize(Context context, String serverDate) {
		if (TextUtils.isEmpty(serverDate)) {
			return serverDate;
		}
		try {
			return DateUtils.formatDateTime(context, parseDate(serverDate).getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
		} catch (ParseException e) {
			return serverDate;
		}
	}

	public static String formatForDisplay(Context context, String serverDate) {
		return localize(context, serverDate);
	}

	/**
	 * A presence expiry: the time alone when it falls today, else date and time.
	 */
	public static String formatExpiry(Context context, String serverDate) {
		try {
			return formatTimestamp(context, parseDate(serverDate).getTime());
		} catch (ParseException e) {
			return serverDate;
		}
	}

	public static String formatExpiryTime(Context context, String serverDate) {
		return formatExpiry(context, serverDate);
	}

	public static String formatTimestamp(Context context, long timeMillis) {
		if (DateUtils.isToday(timeMillis)) {
			return DateFormat.getTimeFormat(context).format(new Date(timeMillis));
		}
		return DateUtils.formatDateTime(context, timeMillis,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatTime(long timeMillis) {
		return formatTimestamp(IrisUtils.getContext(), timeMillis);
	}

	/**
	 * The current time of day in the given time zone.
	 */
	public static String formatTimeInZone(String timeZoneId, Context context) {
		if (TextUtils.isEmpty(timeZoneId)) {
			return null;
		}
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		return format.format(new Date());
	}
}
