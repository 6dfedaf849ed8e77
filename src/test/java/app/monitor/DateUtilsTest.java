/*
 * Checks DateUtils' period arithmetic and labels on fixed US-locale dates at 15:30. In the start
 * and previous-period methods, the boolean chooses between moving the time to midnight or to the
 * end of the day, and keeping the 15:30 time. formatPeriod gives "Today" for the current day and a
 * number plus range for a week. Months and years use their names, while Total and Custom appear as
 * those words. formatRange and formatDateTime return an empty string for null or zero input.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;

import com.net.stats.usage2.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final DateUtils dates = DateUtils.Instance;
    private final SimpleDateFormat stamp = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * clear() drops the current milliseconds, so seconds and milliseconds are zero and only the
     * 15:30 time remains.
     */
    private static Calendar at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.clear();
        cal.set(year, month, day, 15, 30, 0);
        cal.getTimeInMillis(); // computes every field, as Calendar.getInstance() does
        return cal;
    }

    private String text(Calendar cal) {
        return stamp.format(cal.getTime());
    }

    @Test
    public void periodStartsAndEndsLandOnTheirDays() {
        // 13 March 2024 is a Wednesday, and US weeks start on Sunday, so the start is the 10th.
        // From 1 October the start crosses back into September, landing on the 29th.
        assertEquals("Sun 2024-03-10 00:00:00.000", text(dates.setStartOfWeek(at(2024, Calendar.MARCH, 13), true)));
        assertEquals("Sun 2024-09-29 15:30:00.000", text(dates.setStartOfWeek(at(2024, Calendar.OCTOBER, 1), false)));
        assertEquals("Fri 2024-03-01 00:00:00.000", text(dates.setStartOfMonth(at(2024, Calendar.MARCH, 13), true)));
        assertEquals("Mon 2024-01-01 00:00:00.000", text(dates.setStartOfYear(at(2024, Calendar.MARCH, 13), true)));
        // With true, the previous week ends on Saturday the 9th at 23:59:59.999, the day before
        // this week's Sunday. Two weeks back with false lands on the 2nd at 15:30.
        assertEquals("Sat 2024-03-09 23:59:59.999", text(dates.getPreviousWeek(at(2024, Calendar.MARCH, 13), 1, true)));
        assertEquals("Sat 2024-03-02 15:30:00.000", text(dates.getPreviousWeek(at(2024, Calendar.MARCH, 13), 2, false)));
        // Starting from 31 March, the previous month clamps to its last day: the 29th in leap-year
        // 2024 and the 28th in 2023. A January date goes back to 31 December of the year before.
        assertEquals("Thu 2024-02-29 23:59:59.999", text(dates.getPreviousMonth(at(2024, Calendar.MARCH, 31), 1, true)));
        assertEquals("Tue 2023-02-28 15:30:00.000", text(dates.getPreviousMonth(at(2023, Calendar.MARCH, 31), 1, false)));
        assertEquals("Sun 2023-12-31 23:59:59.999", text(dates.getPreviousMonth(at(2024, Calendar.JANUARY, 15), 1, true)));
        assertEquals("Sat 2022-12-31 23:59:59.999", text(dates.getPreviousYear(at(2024, Calendar.JUNE, 15), 2, true)));
        assertEquals("Thu 2024-02-29 15:30:00.000", text(dates.minusDays(at(2024, Calendar.MARCH, 1), 1)));
    }

    @Test
    public void periodLabelsAndRanges() {
        Calendar day = at(2024, Calendar.MARCH, 13);
        assertEquals("Wed 13 Mar, 2024", dates.formatPeriod(day, Period.DAILY));
        assertEquals("Today", dates.formatPeriod(Calendar.getInstance(Locale.US), Period.DAILY));
        // setStartOfWeek changes the Calendar it is given, so day now holds Sunday 10 March at
        // midnight. That is why the range and formatDateTime below start on the 10th.
        assertEquals("Week 11(10-03-2024 To 16-03-2024)", dates.formatPeriod(dates.setStartOfWeek(day, true), Period.WEEKLY));
        Calendar thisWeek = dates.setStartOfWeek(Calendar.getInstance(Locale.US), true);
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
        // For the current week, the range ends with today's date.
        assertEquals(true, dates.formatPeriod(thisWeek, Period.WEEKLY).endsWith(" To " + today + ")"));
        assertEquals("March 2024", dates.formatPeriod(day, Period.MONTHLY));
        assertEquals("2024", dates.formatPeriod(day, Period.YEARLY));
        assertEquals("Total", dates.formatPeriod(day, Period.TOTAL));
        assertEquals("Custom", dates.formatPeriod(day, Period.CUSTOM));
        // The range uses day-month-two-digit-year dates with 12-hour times.
        assertEquals("10-3-24 12:00 AM To 16-3-24 11:59 PM",
                dates.formatRange(day.getTime(), dates.setEndOfDay(at(2024, Calendar.MARCH, 16)).getTime()));
        assertEquals("", dates.formatRange(null, day.getTime()));
        assertEquals("(Sun 10 Mar, 2024 12:00:00 AM)", dates.formatDateTime(day.getTimeInMillis()));
        assertEquals("", dates.formatDateTime(0));
    }
}
