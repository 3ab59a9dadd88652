/*
 * Formats dates, times of day and call durations into display strings, and parses server date
 * strings into Date objects. Day-relative labels such as today, yesterday or a weekday come from
 * isToday, isYesterday and isLastWeek, which compare calendar fields or midnight-truncated times
 * in the device's default zone. Date formatters are built per call with the JVM default locale;
 * any formatting Throwable yields the fixed text from catchDateParseExc. Parsing picks a pattern
 * by matching the input against the regex of each two-element format array in turn.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import unique.packagename.R;

public class DateAndTimeFormater {

	/**
	 * Seven days of milliseconds held as a double so isLastWeek divides in floating point and gets
	 * fractional weeks.
	 */
	static double WEEK_IN_MILLIS = 604800000;
	static long DAY_IN_MILLIS = 86400000;
	
	/**
	 * Each array pairs a regex at index 0, used to recognise the input, with the SimpleDateFormat
	 * pattern at index 1 that parseToDate then applies.
	 */
	public static final String dateFormatMain[] = { "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "yyyy-MM-dd HH:mm:ss" };
	public static final String dateFormatOther[] = { "\\d{2}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "yy-MM-dd HH:mm:ss" };
	public static final String dateFormatOld[] = { "\\d{2}/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\w{2}", "MM/dd/yyyy hh:mm:ss a" };
	public static final String dateFormatHttpDate[] = { "\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d \\w{3}",
		"EEE, dd MMM yyyy HH:mm:ss zzz" };

	private static final String LIST_ROW_DURATION_FORMAT = "%s:%s:%s";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES = "%sm %ss";
	private static final String LIST_ROW_DURATION_FORMAT_HOURS = "%sh %sm %ss";
	private static final String LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES = "%s\n%s";
	private static final String LIST_ROW_DATE_AND_TIME_FORMAT = "%s %s";
	private static final String LIST_ROW_DATE_AND_TIME_FORMAT_SINGLE_LINE = "%s %s";

	private static final String LIST_ROW_DURATION_FORMAT_SEC = "%ss";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES_3 = "%s:%s";
	private static final String LIST_ROW_DURATION_FORMAT_MINUTES_2 = "%smin %ssec";
	
	/**
	 * Every formatter's locale comes from here, and the value returned is Locale.getDefault().
	 */
	private static Locale provideCurrentLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		Locale locale = config.locale;
		return Locale.getDefault();
	}

	private static String getTodayStringResource(Context context) {
		return context.getResources().getString(R.string.date_today);
	}

	/**
	 * Hours are left unpadded while minutes and seconds get a leading zero, e.g. 3725 gives 1
	 * hour, 2 minutes, 5 seconds and so "1:02:05".
	 */
	public static String formatTimeAsListRow(int totalSeconds) {
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 3600 % 60;
		String strMinutes = String.valueOf(minutes);
		String strSecons = String.valueOf(seconds);
		if (minutes < 10) {
			strMinutes = "0" + strMinutes;
		}
		if (seconds < 10) {
			strSecons = "0" + strSecons;
		} 
		return String.format(LIST_ROW_DURATION_FORMAT, hours, strMinutes, strSecons);
	}

	
	/**
	 * Hours are dropped and nothing is padded: 3725 seconds gives "2min 5sec".
	 */
	public static String formatTimeAsListRowLycacallInformation(int totalSeconds) {		
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 3600 % 60;
		
		return String.format(LIST_ROW_DURATION_FORMAT_MINUTES_2, String.valueOf(minutes), String.valueOf(seconds));
	}
	
	/**
	 * Shows only the largest non-zero unit and those below it, unpadded: 3725 gives "1h 2m 5s", 65
	 * gives "1m 5s", 5 gives "5s".
	 */
	public static String formatTimeAsListRowLyca(int totalSeconds) {
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 3600 % 60;
		String strMinutes = String.valueOf(minutes);
		String strSecons = String.valueOf(seconds);
		
		if (hours != 0) {
			return String.format(LIST_ROW_DURATION_FORMAT_HOURS, hours, strMinutes, strSecons);
		} else if (minutes != 0) {			
			return String.format(LIST_ROW_DURATION_FORMAT_MINUTES, strMinutes, strSecons);
		} else {
			return String.format(LIST_ROW_DURATION_FORMAT_SEC, strSecons);
		}
		
	}

	/**
	 * For today's date this returns the localized today label instead of a date; other dates use
	 * the short locale date style.
	 */
	public static String formatDateDayAsListRow(Context context, Date calendar) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, provideCurrentLocale(context));
		String formatedTime = null;
		if (isToday(calendar)) {
			formatedTime = getTodayStringResource(context);
		} else {
			try {
				formatedTime = df.format(calendar);
			} catch (Throwable t) {
				formatedTime = catchDateParseExc(context, calendar, t);
			}
		}
		return formatedTime;
	}

	public static String formatDateDayMedium(Context context, Date calendar) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, provideCurrentLocale(context));
		String formatedTime = "";
		try {
			formatedTime = df.format(calendar);
		} catch (Throwable t) {
			formatedTime = catchDateParseExc(context, calendar, t);
		}
		return formatedTime;
	}

	public static String formatDateDayLong(Context context, Date calendar) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, provideCurrentLocale(context));
		String formatedTime = "";
		try {
			formatedTime = df.format(calendar);
		} catch (Throwable t) {
			formatedTime = catchDateParseExc(context, calendar, t);
		}
		return formatedTime;
	}

	/**
	 * Formats only the time of day in the device's default zone, using the short locale time
	 * style.
	 */
	public static String formatDateTimeAsListRow(Context context, Date calendar) {

		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, provideCurrentLocale(context));

		TimeZone hostGmt = TimeZone.getDefault();
		df.setTimeZone(hostGmt);

		String formatedTime = null;
		try {
			formatedTime = df.format(calendar);
		} catch (Throwable t) {
			formatedTime = catchDateParseExc(context, calendar, t);
		}
		return formatedTime;
	}	

	/**
	 * Today yields only the time of day from formatDateTimeAsListRow, and any other day yields
	 * only the short date.
	 */
	public static String formatDateAsDateOrTime(Context context, Date calendar) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, provideCurrentLocale(context));
		TimeZone hostGmt = TimeZone.getDefault();
		df.setTimeZone(hostGmt);

		String formatedTime = null;
		if (isToday(calendar)) {
			formatedTime = formatDateTimeAsListRow(context, calendar);
		} else {
			try {
				formatedTime = df.format(calendar);
			} catch (Throwable t) {
				formatedTime = catchDateParseExc(context, calendar, t);
			}
		}
		return formatedTime;		
	}

	/**
	 * Checks today before yesterday, so each date gets exactly one label; older dates fall back to
	 * the short date in the default zone.
	 */
	public static String formatDateAsDateOrTimeTodayYesterday(Context context, Date calendar) {
		String result = null;
		if (isToday(calendar)) {
			result = context.getString(R.string.date_today);
		} else if (isYesterday(calendar)) {
			result = context.getString(R.string.yesterday);
		} else {
			try {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, provideCurrentLocale(context));
				TimeZone hostGmt = TimeZone.getDefault();
				df.setTimeZone(hostGmt);
				result = df.format(calendar);
			} catch (Throwable t) {
				result = catchDateParseExc(context, calendar, t);
			}
		}
		return result;
	}
	
	/**
	 * The time alone is returned for today. Yesterday is checked before isLastWeek, so only dates
	 * two or more days back reach the weekday name. Dates a week or more back use day plus full
	 * month name; both patterns use the default locale.
	 */
	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTime(Context context, Date date) {
		String time = formatDateTimeAsListRow(context, date);
		String result = time;
		if (!isToday(date)) {
			if (isYesterday(date)) {
				result = preparateDataAndTimeWithPoint(context.getString(R.string.yesterday), time);
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
				if (isLastWeek(date)) {
					result = preparateDataAndTimeWithPoint(dateFormat.format(date), time);
				} else {
					dateFormat = new SimpleDateFormat("d MMMM");
					result = preparateDataAndTimeWithPoint(dateFormat.format(date), time);
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike the previous method, today is labelled too, and every other non-yesterday date shows
	 * weekday, day and month.
	 */
	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTimeListCallInformation(Context context, Date date) {
		String time = formatDateTimeAsListRow(context, date);
		if (isToday(date)) {
			return preparateDataAndTimeWithPoint(context.getString(R.string.date_today), time);
		} else if (isYesterday(date)) {
			return preparateDataAndTimeWithPoint(context.getString(R.string.yesterday), time);
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM");		
			return preparateDataAndTimeWithPoint(dateFormat.format(date), time);
		}
	}
	
	/**
	 * Truncates both now and the date to local midnight, then divides the gap by a week. A date
	 * six days back gives 6/7 ≈ 0.86, so true; seven days back gives exactly 1.0, so false. Dates
	 * after today give a negative gap and also return true.
	 */
	public static boolean isLastWeek(Date date){
		Calendar calendarCurrentDate = Calendar.getInstance();
		calendarCurrentDate.set(Calendar.HOUR_OF_DAY, 0);
		calendarCurrentDate.set(Calendar.MINUTE, 0);
		calendarCurrentDate.set(Calendar.SECOND, 0);
		calendarCurrentDate.set(Calendar.MILLISECOND, 0);
		long currentTime = calendarCurrentDate.getTime().getTime();	
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long dateTime = calendar.getTime().getTime();
		
		double millisecondDiff =  currentTime - dateTime;
			
		double result = millisecondDiff / WEEK_IN_MILLIS;
		
		return result < 1;
	}	
	
	private static String preparateDataAndTimeWithPoint(String date, String time) {
		return date + ", " + time;
	}

	/**
	 * Fallback text for any Throwable raised while formatting; the context, date and error are not
	 * consulted.
	 */
	private static String catchDateParseExc(Context context, Date date, Throwable t) {
		return "date";
	}

	/**
	 * Today shows only the time, so the today label from formatDateDayAsListRow appears only in
	 * the two-line variant.
	 */
	public static String formatDateAsDateAndTime(Context context, Date calendar) {
		String formatedDate = formatDateDayAsListRow(context, calendar);
		String formatedTime = formatDateTimeAsListRow(context, calendar);
		if (!isToday(calendar)) {
			return String.format(LIST_ROW_DATE_AND_TIME_FORMAT, formatedDate, formatedTime);
		} else {
			return formatedTime;
		}
	}	
	
	public static String formatDateAsDateAndTimeTwoLines(Context context, Date calendar) {
		
		String formatedDate = formatDateDayAsListRow(context, calendar);
		String formatedTime = formatDateTimeAsListRow(context, calendar);
		
		return String.format(LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES, formatedDate, formatedTime);
	}

	/**
	 * Compares year, month and day of month against the current moment in the default zone via
	 * compareDatesByDate; a null date returns false.
	 */
	public static boolean isToday(Date date) {
		Date now = Calendar.getInstance().getTime();
		if (date != null && now != null) {
			return compareDatesByDate(date, now);
		} else {
			return false;
		}
	}
	
	/**
	 * Same day check for epoch milliseconds, using android.text.format.Time fields in the local
	 * zone; the Time object is reused for both instants.
	 */
	public static boolean isToday(long when) {
		Time time = new Time();
		time.set(when);

		int thenYear = time.year;
		int thenMonth = time.month;
		int thenMonthDay = time.monthDay;

		time.set(System.currentTimeMillis());
		return (thenYear == time.year) && (thenMonth == time.month) && (thenMonthDay == time.monthDay);
	}

	public static boolean isYesterday(Date date) {
		return isDaysAgo(date, 1);
	}
	
	public static boolean isYesterday(long when ) {
		return isDaysAgo(new Date(when), 1);
	}

	/**
	 * Steps back a fixed 24 hours per day from now and then compares calendar fields. For daysAgo
	 * 1 at noon, the reference is yesterday noon, so any date on that calendar day matches.
	 */
	public static boolean isDaysAgo(Date date, int daysAgo) {
		Date now = Calendar.getInstance().getTime();
		Date yesterday = new Date(now.getTime() - DAY_IN_MILLIS * daysAgo);
		if (date != null && now != null) {
			return compareDatesByDate(date, yesterday);
		} else {
			return false;
		}
	}

	/**
	 * Uses the Date field getters, which read the default zone, so two instants match only when
	 * they fall on the same local calendar day.
	 */
	public static boolean compareDatesByDate(Date date1, Date date2) {
		return (date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate());
	}

	public static Date parseToDateFromUTC(String strDate) throws ParseException {
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		return parseToDate(strDate, timeZone);
	}

	/**
	 * Regexes are tried in a fixed order and the first match decides the format. The
	 * four-digit-year pattern cannot match a two-digit-year string, so the first two branches
	 * never overlap. Input matching no regex throws ParseException at offset 0.
	 */
	public static Date parseToDate(String strDate, TimeZone timeZone) throws ParseException {
		if (Pattern.compile(dateFormatMain[0]).matcher(strDate).matches()) {
			return parseDateByFormat(strDate, dateFormatMain[1], timeZone);
		} else if (Pattern.compile(dateFormatOther[0]).matcher(strDate).matches()) {
			return parseDateByFormat(strDate, dateFormatOther[1], timeZone);
		} else if (Pattern.compile(dateFormatOld[0]).matcher(strDate).matches()) {
			return parseDateByFormat(strDate, dateFormatOld[1], timeZone);
		} else if (Pattern.compile(dateFormatHttpDate[0]).matcher(strDate).matches()) {
			return parseDateByFormat(strDate, dateFormatHttpDate[1], timeZone);
		} else {
			throw new ParseException("Error parsing date: " + strDate, 0);
		}
	}

	public static Date parseDateByFormatFromUTC(String date, String format) throws ParseException {
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		return parseDateByFormat(date, format, timeZone);
	}

	/**
	 * The zone set here controls how the parsed wall-clock fields are converted to an instant.
	 */
	public static Date parseDateByFormat(String date, String format, TimeZone timeZone) throws ParseException {
		SafeSimpleDateFormat sdf = new SafeSimpleDateFormat(format);
		sdf.setTimeZone(timeZone);

		Date result = new Date();
		result = sdf.parse(date);

		return result;
	}	

	public static String formatDateAsDateAndTimeSingleLine(Context context, Date calendar) {

		String formatedDate = formatDateDayMedium(context, calendar);
		String formatedTime = formatDateTimeAsListRow(context, calendar);

		return String.format(LIST_ROW_DATE_AND_TIME_FORMAT_SINGLE_LINE, formatedDate, formatedTime);
	}
	
	public static Date appendDateYears(Date date, int years) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.YEAR, years);
		return cal.getTime();
	}
	
	/**
	 * Adds calendar days, so the wall-clock time stays fixed even when a daylight saving change
	 * makes a day longer or shorter than 24 hours.
	 */
	public static Date appendDateDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}
	
	public static Date appendDateHours(Date date, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR, hours);
		return cal.getTime();
	}

	/**
	 * Hours are dropped and minutes and seconds are zero-padded to two digits. Integer truncation
	 * discards partial seconds: 65000 gives "01:05", 1999 gives "00:01".
	 */
	public static String formatDurationMilisec(int milisec) {	
		int totalSeconds = (int) ((double) milisec / 1000);
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 3600 % 60;

		DecimalFormat decim = new DecimalFormat("00");
		return String.format(LIST_ROW_DURATION_FORMAT_MINUTES_3, decim.format(minutes), decim.format(seconds));		
	}
	
	/**
	 * A positive millisecond count becomes " (mm:ss)", e.g. "65000" gives " (01:05)". Zero,
	 * negative, null or empty input gives "".
	 */
	public static String getDuration(String duration) {
		int intDuration = getIntDuration(duration);
		if (intDuration > 0) {
			return " (" + DateAndTimeFormater.formatDurationMilisec(intDuration) + ")";
		} else {				
			return "";
		}
	}

	/**
	 * Null or empty input gives 0; non-numeric text makes Integer.parseInt throw
	 * NumberFormatException, which reaches the caller.
	 */
	private static int getIntDuration(String duration) {
		int result = 0;
		if (!TextUtils.isEmpty(duration)) {
			result = Integer.parseInt(duration);
		}
		return result;
	}

}
