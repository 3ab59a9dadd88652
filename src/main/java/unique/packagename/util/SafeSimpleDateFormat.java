package unique.packagename.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that one instance can share between threads (formatting and parsing are
 * synchronized) and that always writes ASCII digits and English names (Locale.US), so its text
 * can be parsed back whatever the device locale.
 */
public class SafeSimpleDateFormat extends SimpleDateFormat {

	public SafeSimpleDateFormat(String pattern) {
		super(pattern, Locale.US);
	}

	@Override
	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
		return super.format(date, toAppendTo, pos);
	}

	@Override
	public synchronized Date parse(String text, ParsePosition pos) {
		return super.parse(text, pos);
	}
}
