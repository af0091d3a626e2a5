/*
 * Turns durations in seconds and instants into short display strings, and offers a few day-level
 * date helpers. Duration methods split a seconds count into days, hours, minutes and seconds with
 * the shared unit constants. They take unit labels from app string arrays and fall back to the
 * built-in label arrays if that lookup throws. Most relative-date methods compare a date with the
 * current time, or a given now, through the same ordered checks: today, yesterday, tomorrow,
 * within a week, and older than the 364-day year. Each case picks its own SimpleDateFormat
 * pattern, and the methods keep no state between calls.
 */
package info.obvobex.startrackwebservices.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import info.obvobex.startrackwebservices.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Every SimpleDateFormat here is built inside the call with the default locale and time zone, so
 * no formatter instance is shared between calls.
 */
@SuppressLint("SimpleDateFormat")
public class DateTool {

	/**
	 * These constants are in milliseconds and are compared with differences of Date.getTime()
	 * values; ONE_DAY is 86,400,000, which fits in an int before widening to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;     // In Milliseconds
	private static final long TWO_DAYS = ONE_DAY * 2;     // In Milliseconds
	private static final long ONE_WEEK = ONE_DAY * 7;     // In Milliseconds
	/**
	 * This is 52 weeks, so 364 days rather than a calendar year; a past date 365 days old already
	 * counts as from a previous year.
	 */
	private static final long ONE_YEAR = ONE_WEEK * 52;     // In Milliseconds

	public DateTool() {
	}

	// For seconds calculations
	private static final int DAYS = 24 * 60 * 60;
	private static final int HOURS = 60 * 60;
	private static final int MINUTES = 60;

	/**
	 * This array pairs with timeSpanDescription by index: 86400, 3600, 60 and 1 seconds map to d,
	 * h, m and s, and date_units_array is read with the same indexes.
	 */
	public static final int timeSpanSeconds[] = new int[]{DAYS, HOURS, MINUTES, 1};
	public static final String timeSpanDescription[] = new String[]{"d", "h", "m", "s"};
	/**
	 * This is the fallback for short_date_units_array; index 0 labels an hours:minutes value, 1
	 * labels minutes and 2 labels seconds.
	 */
	public static final String timeSpanDescriptionShort[] = new String[]{"h", "m", "s"};

	/**
	 * Converts the Date's milliseconds to whole seconds, truncating, and formats that count with
	 * the long overload.
	 */
	public static String prettyAge(Date fecha, Context ctx) {
		long edadEpochSeconds = (fecha.getTime() / 1000);
		return prettyAge(edadEpochSeconds, ctx);
	}

	/**
	 * Performs a greedy split over timeSpanSeconds and stops after two non-zero units; smaller
	 * units are dropped, not rounded. Example: 90061 s gives 1 d (86400) and leaves 3661, then 1
	 * h, so the result is "1 d 1 h" and the last 61 s are discarded. A negative count yields an
	 * empty string because no quotient is positive.
	 */
	public static String prettyAge(long edadEpochSeconds, Context ctx) {
		String msg;
		String[] dateUnits;

		// Obtain date description in different languages
		try {
			// Any exception raised here, including one from a null ctx, makes the method use the
			// built-in labels.
			Resources resources = ctx.getApplicationContext().getResources();
			dateUnits = resources.getStringArray(R.array.date_units_array);
		} catch (Exception e) {
			dateUnits = timeSpanDescription;
		}

		// Zero yields a fixed, untranslated label instead of an empty string.
		if (edadEpochSeconds == 0) {
			msg = "(Idle)";
		} else {
			int spanTypeCounter = 0;
			StringBuilder sb = new StringBuilder();
			// Show at most the two largest non-zero units
			for (int i = 0; (i < timeSpanSeconds.length) && (spanTypeCounter < 2); i++) {
				int edadSpan = (int) Math.floor(edadEpochSeconds / timeSpanSeconds[i]);
				if (edadSpan > 0) {
					// The separator is added only after an entry exists; the first entry is at
					// least a digit, a space and a label, so no separator comes before the first
					// unit.
					if (sb.length() > 1) {
						sb.append(" ");
					}
					sb.append(edadSpan);
					sb.append(" " + dateUnits[i]);
					// Removes the counted part so the next, smaller unit sees only the remainder.
					edadEpochSeconds -= timeSpanSeconds[i] * edadSpan;
					spanTypeCounter++;
				}
			}
			msg = sb.toString();
		}
		return msg;
	}

	/**
	 * Example: 3725 s has 1 hour and leaves 125 s, which is 2 minutes, so the result is "01:02"
	 * followed by label 0. With no full hour only minutes are shown (label 1), and with no full
	 * minute only seconds (label 2). Hours above 99 are printed in full.
	 */
	public static String prettyShortDuration(long edadEpochSeconds, Context ctx) {
		String msg;
		String[] dateUnits;

		// Obtain date description in different languages
		try {
			Resources resources = ctx.getApplicationContext().getResources();
			dateUnits = resources.getStringArray(R.array.short_date_units_array);
		} catch (Exception e) {
			dateUnits = timeSpanDescriptionShort;
		}

		// A negative duration is reported as not available.
		if (edadEpochSeconds < 0) {
			msg = "N/A";
		} else {
			msg = "";
			int horas = (int) Math.floor(edadEpochSeconds / HOURS);
			edadEpochSeconds = edadEpochSeconds - horas * HOURS;
			int minutos = (int) Math.floor(edadEpochSeconds / MINUTES);
			edadEpochSeconds = edadEpochSeconds - horas * MINUTES;
			if (horas > 0) {
				// Hours and minutes are zero-padded to two digits only in the hours:minutes form.
				if (horas < 10) {
					msg = msg + "0";
				}
				msg = msg + horas + ":";

				if (minutos < 10) {
					msg = msg + "0";
				}
				msg = msg + minutos + " " + dateUnits[0];
			} else {
				if (minutos > 0) {
					msg = msg + minutos + " " + dateUnits[1];
				} else {
					msg = msg + edadEpochSeconds + " " + dateUnits[2];
				}
			}
		}
		return msg;
	}

	/**
	 * Shows only the largest non-zero unit, truncated. Example: 7300 s has no days and 2 hours, so
	 * the result is "2" with label 1; 86399 s gives 23 hours. Zero seconds gives "0" with the
	 * seconds label.
	 */
	public static String prettyShortDurationWithDays(long edadEpochSeconds, Context ctx) {
		String msg;
		String[] dateUnits;

		// Obtain date description in different languages
		try {
			Resources resources = ctx.getApplicationContext().getResources();
			dateUnits = resources.getStringArray(R.array.date_units_array);
		} catch (Exception e) {
			dateUnits = timeSpanDescription;
		}

		if (edadEpochSeconds < 0) {
			msg = "N/A";
		} else {
			msg = "";
			int dias = (int) Math.floor(edadEpochSeconds / DAYS);
			edadEpochSeconds = edadEpochSeconds - (dias * DAYS);
			int horas = (int) Math.floor(edadEpochSeconds / HOURS);
			edadEpochSeconds = edadEpochSeconds - (horas * HOURS);
			int minutos = (int) Math.floor(edadEpochSeconds / MINUTES);
			// Each early return keeps smaller units out of the result.
			if (dias > 0) {
				msg = msg + dias + " " + dateUnits[0];
				return msg;
			}
			if (horas > 0) {
				msg = msg + horas + " " + dateUnits[1];
				return msg;
			}
			if (minutos > 0) {
				msg = msg + minutos + " " + dateUnits[2];
			} else {
				// minutos is zero on this path, so the value is the remaining seconds.
				msg = msg + (edadEpochSeconds - (minutos * MINUTES)) + " " + dateUnits[3];
			}
		}
		return msg;
	}

	/**
	 * @param unitsCounter
	 *            the maximum number of units to show: e.g.: 1: a day, 2: 1 day 5
	 *            hours, 3: 1 day 5 hours 36 minutes. Values below 1 are treated as 1.
	 */
	public static String durationWithDays(long edadEpochSeconds, Context ctx, int unitsCounter) {
		// The count is clamped so that a non-zero duration shows at least one unit.
		if (unitsCounter <= 0) {
			unitsCounter = 1;
		}
		String msg;
		String[] dateUnits;

		// Obtain date description in different languages
		try {
			Resources resources = ctx.getApplicationContext().getResources();
			dateUnits = resources.getStringArray(R.array.date_units_array);
		} catch (Exception e) {
			dateUnits = timeSpanDescription;
		}

		if (edadEpochSeconds < 0) {
			msg = "N/A";
		} else {
			msg = "";
			// The duration is first split into days, hours, minutes and seconds. Each non-zero
			// part then takes one of the unitsCounter slots, from largest to smallest, and zero
			// parts are skipped without using a slot. Example: 86401 s with 2 slots has 1 day, no
			// hours or minutes and 1 second, so the result is "1 d 1 s".
			int dias = (int) Math.floor(edadEpochSeconds / DAYS);
			edadEpochSeconds = edadEpochSeconds - (dias * DAYS);
			int horas = (int) Math.floor(edadEpochSeconds / HOURS);
			edadEpochSeconds = edadEpochSeconds - (horas * HOURS);
			int minutos = (int) Math.floor(edadEpochSeconds / MINUTES);
			edadEpochSeconds = edadEpochSeconds - (minutos * MINUTES);
			if ((dias > 0) && (unitsCounter > 0)) {
				msg = msg + dias + " " + dateUnits[0];
				unitsCounter--;
			}
			if ((horas > 0) && (unitsCounter > 0)) {
				// Later parts carry a leading space; when there are no days, that space is removed
				// by the trim below.
				msg = msg + " " + horas + " " + dateUnits[1];
				unitsCounter--;
			}
			if ((minutos > 0) && (unitsCounter > 0)) {
				msg = msg + " " + minutos + " " + dateUnits[2];
				unitsCounter--;
			}
			if ((edadEpochSeconds > 0) && (unitsCounter > 0)) {
				msg = msg + " " + edadEpochSeconds + " " + dateUnits[3];
				unitsCounter--;
			}
			// A zero duration appends nothing, so the localized "now" text is shown; this lookup
			// sits outside the earlier try and needs a usable ctx.
			if (msg.isEmpty()) {
				msg = ctx.getString(R.string.now);
			}
			msg = msg.trim();
		}
		return msg;
	}

	/**
	 * The text holds epoch seconds; non-numeric, empty or null text makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static Date dateFromEpoch(String epoch) {
		long dateLongSeconds = Long.parseLong(epoch);
		return new Date(dateLongSeconds * 1000);

	}

	/**
	 * Converts the date into a human-readable string. Today, yesterday and
	 * tomorrow are shown by name with the time. If within a week from today, the
	 * short day name, day of month and time are shown. If from a previous year,
	 * the year is shown; otherwise day, month and time (e.g.: 3 Aug 14:25).
	 */
	public static String prettyDateTime(Date date, Context ctx) {
		if (date.equals("0")) {
			return "";
		}
		Date now = new Date(System.currentTimeMillis());
		Date yester = new Date(now.getTime() - ONE_DAY);
		long dateLong = date.getTime();
		long difference = System.currentTimeMillis() - dateLong;
		String msg;
		// Only day-of-month numbers are compared here; the time limits in each check below stop a
		// matching day number from another month from counting as today.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTime());
		int hoy = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(date.getTime());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(yester.getTime());
		int ayer = cal.get(Calendar.DAY_OF_MONTH);

		// The checks run in order and the first match wins. Example: now is 10:00 on day 5 and the
		// date is 23:30 on day 4. The difference is 10.5 h and day 4 is not today's 5, but the
		// date is under 48 h old and matches the day of 24 h ago, so the result is "Yesterday
		// 23:30".
		if ((day == hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from today: "Today 3:48"
			msg = ctx.getString(R.string.today) + " " + new SimpleDateFormat("H:mm").format(date);
		} else if ((difference > 0) && (difference < TWO_DAYS) && (day == ayer)) { // Messages from yesterday: "Yesterday 3:48"
			msg = ctx.getString(R.string.yesterday) + " " + new SimpleDateFormat("H:mm").format(date);
		} else if ((difference < 0) && (day != hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from tomorrow: "Tomorrow 10:23"
			msg = ctx.getString(R.string.tomorrow) + " " + new SimpleDateFormat("H:mm").format(date);
		} else if ((difference > 0) && (difference < ONE_WEEK)) { // Messages within a week distance
			msg = new SimpleDateFormat("E d H:mm").format(date);
		} else if ((difference > 0) && (difference > ONE_YEAR)) { // Messages from previous years
			msg = new SimpleDateFormat("d MMM yyyy H:mm").format(date);
		} else { // Other messages
			msg = new SimpleDateFormat("d MMM H:mm").format(date);
		}
		return msg;
	}

	public static String prettyMonthYear(long epochMillis, Context ctx) {
		// The pattern is read from the app's string resources rather than fixed in code.
		String pattern = ctx.getResources().getString(R.string.dateFormat);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(epochMillis));

	}

	public static String prettyDayMonthYear(long epochMillis, Context ctx) {
		String pattern = ctx.getResources().getString(R.string.dateFormat_dayMonthYear);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(epochMillis));

	}

	public static String prettyDateTime(String dateEpoc, Context ctx) {

		if ((dateEpoc != null) && (!dateEpoc.equals(""))) {
			// Appending three zeros turns epoch-seconds text into milliseconds, so "1500" becomes
			// 1500000; non-numeric text throws NumberFormatException.
			long dateLong = Long.parseLong(dateEpoc + "000");

			return prettyDateTime(new Date(dateLong), ctx);
		} else {
			// Null or empty input returns the text "0" rather than a formatted date.
			return "0";
		}
	}

	/*
	 * Pretty date string without time of day. Today, yesterday and tomorrow are
	 * shown by name. Previous days within a week: day name (Monday). Older dates
	 * from previous years: day, month and four digit year. Other dates: day and
	 * month (3 Aug).
	 */
	public static String prettyDateTimeNoHour(String dateEpoc, Context ctx) {
		String msg;

		if ((dateEpoc != null) && (!dateEpoc.equals(""))) {
			long dateLong = Long.parseLong(dateEpoc + "000");
			Date date = new Date(dateLong);

			if (date.equals("0")) {
				return "";
			}

			Date now = new Date(System.currentTimeMillis());
			Date yester = new Date(now.getTime() - ONE_DAY);
			long epoch = date.getTime();
			long difference = System.currentTimeMillis() - epoch;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now.getTime());
			int hoy = cal.get(Calendar.DAY_OF_MONTH);
			cal.setTimeInMillis(date.getTime());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.setTimeInMillis(yester.getTime());
			int ayer = cal.get(Calendar.DAY_OF_MONTH);

			// These are the same ordered checks as in prettyDateTime, but with no time of day and
			// the full weekday name for the past week.
			if ((day == hoy) && (Math.abs(difference) < ONE_DAY)) {
				msg = ctx.getString(R.string.today);
			} else if ((difference > 0) && (difference < TWO_DAYS) && (day == ayer)) {
				msg = ctx.getString(R.string.yesterday);
			} else if ((difference < 0) && (day != hoy) && (Math.abs(difference) < ONE_DAY)) {
				msg = ctx.getString(R.string.tomorrow);
			} else if ((difference > 0) && (difference < ONE_WEEK)) {
				msg = new SimpleDateFormat("EEEE").format(date);
			} else if ((difference > 0) && (difference > ONE_YEAR)) {
				msg = new SimpleDateFormat("d MMM yyyy").format(date);
			} else {
				msg = new SimpleDateFormat("d MMM").format(date);
			}
			return msg;
		} else {
			return "0";
		}
	}

	public static String prettyDate(Date date) {
		String msg;

		Date now = new Date();
		// No Context is needed because this method uses no localized words.
		long difference = now.getTime() - date.getTime();

		// Any future date has a negative difference and takes this weekday-and-day branch.
		if (difference < ONE_WEEK) {
			msg = new SimpleDateFormat("E d").format(date);
		} else if (difference > ONE_YEAR) {
			msg = new SimpleDateFormat("d MMM yyyy").format(date);
		} else {
			msg = new SimpleDateFormat("d MMM").format(date);
		}
		return msg;
	}

	public static String prettyTimeOfDay(long epochInSeconds) {
		// The argument is in seconds and is converted to milliseconds; HH gives a zero-padded
		// 24-hour clock.
		Date date = new Date(epochInSeconds * 1000);
		return "" + new SimpleDateFormat("HH:mm").format(date);
	}

	public static String prettyTimeOfDay(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	public static Date getZeroTimeDate(Date fecha) {
		Date respuesta;
		Calendar cal = Calendar.getInstance();
		cal.setTime(fecha);
		// Setting all four fields gives local midnight of the same calendar day; the argument Date
		// itself is not changed.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		respuesta = cal.getTime();

		return respuesta;
	}

	public static boolean beforeWithoutHours(Date actualDate, Date previousDate) {
		actualDate = getZeroTimeDate(actualDate);

		previousDate = getZeroTimeDate(previousDate);

		// Returns true only when previousDate falls on an earlier calendar day; two times on the
		// same day give false whatever their hours.
		return previousDate.before(actualDate);
	}

	public static String prettyDay(Date now, Date date, Context ctx) {
		String msg;

		// The reference time is the now argument rather than the clock, so the result depends only
		// on the arguments and the default calendar.
		Date yester = new Date(now.getTime() - ONE_DAY);
		long difference = now.getTime() - date.getTime();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTime());
		int hoy = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(date.getTime());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(yester.getTime());
		int ayer = cal.get(Calendar.DAY_OF_MONTH);

		if ((day == hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from today
			msg = ctx.getString(R.string.today);
		} else if ((difference > 0) && (difference < TWO_DAYS) && (day == ayer)) { // Messages from yesterday
			msg = ctx.getString(R.string.yesterday);
		} else if ((difference < 0) && (day != hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from tomorrow
			msg = ctx.getString(R.string.tomorrow);
		} else if ((difference > 0) && (difference < ONE_WEEK)) { // Messages within a week distance
			msg = new SimpleDateFormat("EEEE").format(date);
		} else if ((difference > 0) && (difference > ONE_YEAR)) { // Messages from previous years
			// The two single quotes print one literal apostrophe before a two-digit year.
			msg = new SimpleDateFormat("d MMM ''yy").format(date);
		} else { // Other messages
			msg = new SimpleDateFormat("d MMM").format(date);
		}
		return msg;
	}

	/*
	 * Pretty date string without time of day. Today, yesterday and tomorrow are
	 * shown by name. Previous days within a week: day name (Monday). Older dates
	 * from previous years: four digit year. Other dates: day and month (03 August).
	 */
	public static String prettyLongDate(Date date, Context ctx) {
		String msg;

		Date now = new Date();
		Date yester = new Date(now.getTime() - ONE_DAY);
		long difference = now.getTime() - date.getTime();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTime());
		int hoy = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(date.getTime());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(yester.getTime());
		int ayer = cal.get(Calendar.DAY_OF_MONTH);

		if ((day == hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from today
			msg = ctx.getString(R.string.today);
		} else if ((difference > 0) && (difference < TWO_DAYS) && (day == ayer)) { // Messages from yesterday
			msg = ctx.getString(R.string.yesterday);
		} else if ((difference < 0) && (day != hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from tomorrow
			msg = ctx.getString(R.string.tomorrow);
		} else if ((difference > 0) && (difference < ONE_WEEK)) { // Messages within a week distance
			msg = new SimpleDateFormat("EEEE").format(date);
		} else if ((difference > 0) && (difference > ONE_YEAR)) { // Messages from previous years
			msg = new SimpleDateFormat("yyyy").format(date);
		} else { // Other messages
			msg = new SimpleDateFormat("dd MMMM").format(date);
		}
		return msg;
	}

	public static String dayFromNowString(Date date, Context ctx) {
		String msg;

		// Both calendars are truncated to local midnight so the day count ignores the time of day.
		Calendar ahora = Calendar.getInstance();
		ahora.set(Calendar.HOUR_OF_DAY, 0);
		ahora.set(Calendar.MINUTE, 0);
		ahora.set(Calendar.SECOND, 0);
		ahora.set(Calendar.MILLISECOND, 0);

		Calendar dia = Calendar.getInstance();
		dia.setTimeInMillis(date.getTime());
		dia.set(Calendar.HOUR_OF_DAY, 0);
		dia.set(Calendar.MINUTE, 0);
		dia.set(Calendar.SECOND, 0);
		dia.set(Calendar.MILLISECOND, 0);

		long diffInMillis = ahora.getTimeInMillis() - dia.getTimeInMillis();
		// For example, a date three days ago gives 3, which falls in the weekday-name branch
		// below.
		long daysFromNow = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);

		if (daysFromNow >= 0) {
			if (daysFromNow < 1) { // Same Day
				msg = ctx.getString(R.string.today);
			} else if (daysFromNow < 2) { // day before
				msg = ctx.getString(R.string.yesterday);
			} else if (daysFromNow < 7) { // Less than a week
				msg = new SimpleDateFormat("EEEE").format(date);
			} else if (daysFromNow < 365) { // Less than a year
				msg = new SimpleDateFormat("dd MMMM").format(date);
			} else { // Show year
				msg = new SimpleDateFormat("yyyy").format(date);
			}

		} else {
			// Negative counts are future days: one day ahead is tomorrow, and anything further
			// shows the full date with the year.
			if (Math.abs(daysFromNow) < 2) { // day after
				msg = ctx.getString(R.string.tomorrow);
			} else {
				msg = new SimpleDateFormat("dd MMMM yyyy").format(date);
			}

		}

		return msg;
	}

	/*
	 * Intelligent date representation, comparing from today. Today: 11:30 hrs
	 * Yesterday: Yesterday Last week: Sunday Older this year: July Older schedule:
	 * 2016 Future schedule: May
	 */
	public static String prettyShortestDate(Date date, Context ctx) {
		String msg;

		Date now = new Date();
		Date yester = new Date(now.getTime() - ONE_DAY);
		long difference = now.getTime() - date.getTime();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now.getTime());
		int hoy = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(date.getTime());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(yester.getTime());
		int ayer = cal.get(Calendar.DAY_OF_MONTH);

		// These are the same ordered checks as in prettyDateTime, but today shows only the clock
		// time with an "hrs" suffix, and other dates beyond a week show only the year or the
		// month.
		if ((day == hoy) && (Math.abs(difference) < ONE_DAY)) { // Messages from today: show only time
			msg = new SimpleDateFormat("HH:mm").format(date) + " hrs";
		} else if ((difference > 0) && (difference < TWO_DAYS) && (day == ayer)) { // Messages from yesterday: "Yesterday"
			msg = ctx.getString(R.string.yesterday);
		} else if ((difference < 0) && (day != hoy) && (Math.abs(difference) < ONE_DAY)) { // Date for tomorrow
			msg = ctx.getString(R.string.tomorrow);
		} else if ((difference > 0) && (difference < ONE_WEEK)) { // Messages within a week distance
			msg = new SimpleDateFormat("EEEE").format(date);
		} else if ((difference > 0) && (difference > ONE_YEAR)) { // Messages from previous years
			msg = new SimpleDateFormat("yyyy").format(date);
		} else { // Other messages
			msg = new SimpleDateFormat("MMMM").format(date);
		}
		return msg;
	}

}
