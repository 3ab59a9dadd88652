/*
 * Tests date parsing and formatting with the JVM default locale set to Persian and the default
 * zone set to Tehran. Code that leans on the defaults then shows it through other digits, names or
 * offsets. Setup saves the previous defaults and teardown restores them, because both are JVM-wide
 * and would carry over into later tests. The tests cover the server forms read as UTC, ASCII
 * output for ids and birthdays, and one formatter shared by four threads.
 */
package unique.packagename.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unique.packagename.events.data.EventData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The dates the server sends (DateAndTimeFormater.parseToDateFromUTC) and the date text the app
 * writes (ids, file names, the birthday it uploads) on a device whose locale has its own digits,
 * month and day names, in another time zone than UTC.
 */
public class DateFormatsTest {

    private Locale mLocale;
    private TimeZone mZone;

    @Before
    public void persianDevice() {
        // The old defaults are kept so restore puts back exactly what was there before.
        mLocale = Locale.getDefault();
        mZone = TimeZone.getDefault();
        Locale.setDefault(new Locale("fa"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    }

    @After
    public void restore() {
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mZone);
    }

    @Test
    public void eachServerFormIsReadAsUtc() throws Exception {
        // The expected instant is built in a UTC calendar; clear() zeroes every field,
        // milliseconds included, so it can equal the parsed Date exactly.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2016, Calendar.MARCH, 5, 14, 7, 9);
        Date expected = utc.getTime();
        // All four forms name the same instant: a four-digit year, a two-digit year, a US
        // month/day with a 12-hour clock (02 PM is 14), and an RFC 1123 style with GMT.
        assertEquals(expected, DateAndTimeFormater.parseToDateFromUTC("2016-03-05 14:07:09"));
        assertEquals(expected, DateAndTimeFormater.parseToDateFromUTC("16-03-05 14:07:09"));
        assertEquals(expected, DateAndTimeFormater.parseToDateFromUTC("03/05/2016 02:07:09 PM"));
        assertEquals(expected, DateAndTimeFormater.parseToDateFromUTC("Sat, 05 Mar 2016 14:07:09 GMT"));
        try {
            // The T/Z form matches none of the forms, so a ParseException must be thrown; reaching
            // fail means a value came back.
            DateAndTimeFormater.parseToDateFromUTC("2016-03-05T14:07:09Z");
            fail("no form matches");
        } catch (ParseException expectedFailure) {
        }
    }

    @Test
    public void writtenDatesAreAsciiAndReadBack() throws Exception {
        // Java's \d matches only ASCII 0 to 9 unless Unicode classes are enabled, so an id written
        // in Persian digits would fail here.
        assertTrue(EventData.generateLocalAttId(), EventData.generateLocalAttId().matches("\\d{16,17}"));
        // The date is built in the default zone and round-trips through one pattern, so any
        // shifted day or localized digits would break both assertions.
        SafeSimpleDateFormat birthday = new SafeSimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1985, Calendar.JULY, 20);
        assertEquals("1985-07-20", birthday.format(day.getTime()));
        assertEquals(day.getTime(), birthday.parse("1985-07-20"));
    }

    @Test
    public void oneInstanceServesManyThreads() throws Exception {
        final SafeSimpleDateFormat shared = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final List<String> wrong = new ArrayList<String>();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            // Thread t starts at 10^12 ms plus t times 400 days (34560000000 ms per step), so each
            // thread formats its own range of 500 whole seconds.
            final long millis = 1000000000000L + t * 86400000L * 400;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 500; i++) {
                        Date date = new Date(millis + i * 1000L);
                        String back;
                        try {
                            // Both format and parse run on the shared instance; a plain
                            // SimpleDateFormat shared this way is known to mix state across
                            // threads. The pattern has no milliseconds, but every date is a whole
                            // second, so the round trip must be exact. An exception's text stands
                            // in for the result, so it appears in the failure.
                            back = String.valueOf(shared.parse(shared.format(date)).getTime());
                        } catch (Exception e) {
                            back = e.toString();
                        }
                        if (!back.equals(String.valueOf(date.getTime()))) {
                            synchronized (wrong) {
                                wrong.add(date + " came back as " + back);
                            }
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            // Each thread gets up to 20000 ms; one still running fails the test instead of hanging
            // it.
            thread.join(20000);
            assertTrue("still running", !thread.isAlive());
        }
        // Comparing with an empty list prints every mismatch in the failure message.
        assertEquals(new ArrayList<String>(), wrong);
    }
}
