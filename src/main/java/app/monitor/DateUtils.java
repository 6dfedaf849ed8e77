/*
 * Builds display labels for usage periods and moves Calendar values to period boundaries: start of
 * day, week, month or year, and the end of earlier weeks, months and years. The shared
 * SimpleDateFormat fields are not thread-safe, so the methods that use them are synchronized on
 * the single enum instance. The setters and getPrevious methods change the Calendar passed in and
 * return that same object, so callers who need the original must clone it first. formatPeriod
 * chooses a label style by Period.
 */
package app.monitor;

import com.net.stats.usage2.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public enum  DateUtils {
    Instance;
    private SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd MMM, yyyy");
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private SimpleDateFormat numericFormat = new SimpleDateFormat("dd-MM-yyyy");

    private DateUtils() {
    }

    /**
     * Clones the calendar so the caller's value is kept. The end is six days later at
     * 23:59:59.999, but if that lies in the future, today's date is shown instead. A week that
     * began three days ago therefore reads "start To today".
     */
    private String getWeekRange(Calendar cal) {
        Calendar weekEnd = ((Calendar) cal.clone());
        weekEnd.add(Calendar.DATE, 6);
        setEndOfDay(weekEnd);
        String range = "";
        range += numericFormat.format(cal.getTime());
        range += " To ";
        if (weekEnd.getTime().getTime() > System.currentTimeMillis())
            range += numericFormat.format(new Date());
        else
            range += numericFormat.format(weekEnd.getTime());
        return range;
    }

    /**
     * Compares the day-of-month, month and year fields with the current time and ignores the time
     * of day.
     */
    public static boolean isToday(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return (today.get(Calendar.DATE) == cal.get(Calendar.DATE)
                && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
    }

    /**
     * Returns "Today" for the current day and the "EEE dd MMM, yyyy" pattern for any other day. An
     * exception yields an empty string.
     */
    public synchronized String formatDay(Calendar mydate) {
        try {
            return isToday(mydate) ? "Today" : dayFormat.format(mydate.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public synchronized String formatMonth(Calendar mydate) {
        try {
            return monthFormat.format(mydate.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public synchronized String formatYear(Calendar mydate) {
        try {
            return yearFormat.format(mydate.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }


    public synchronized Calendar setEndOfDay(Calendar cal) {

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal;
    }

    public synchronized Calendar setStartOfDay(Calendar cal) {

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Moves to the calendar's locale-dependent first day of the week, within the current week.
     */
    public synchronized Calendar setStartOfWeek(Calendar cal, boolean isSetTime) {

        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        if (isSetTime)
            setStartOfDay(cal);
        return cal;
    }

    public synchronized Calendar setStartOfYear(Calendar cal, boolean isSetTime) {

        cal.set(Calendar.DAY_OF_YEAR, 1);
        if (isSetTime)
            setStartOfDay(cal);
        return cal;
    }

    /**
     * WEEKLY produces "Week " plus the week-of-year number plus the range in parentheses. A period
     * matched by no case leaves the empty string.
     */
    public synchronized String formatPeriod(Calendar calendar, Period period) {
        String formatString = "";
        switch (period) {
            case DAILY: {
                formatString = formatDay(calendar);
                break;
            }
            case WEEKLY: {
                formatString = "Week " + calendar.get(Calendar.WEEK_OF_YEAR) + "(" + getWeekRange(calendar) + ")";
                break;
            }
            case MONTHLY: {
                formatString = formatMonth(calendar);
                break;
            }
            case YEARLY: {
                formatString = formatYear(calendar);
                break;
            }
            case TOTAL: {
                formatString = "Total";
                break;
            }
            case CUSTOM: {
                formatString = "Custom";
                break;
            }

        }
        return formatString;
    }

    /**
     * Steps back backFactor * 7 days, snaps to the first day of that week, then adds 6 to reach
     * its last day. backFactor 1 gives the last day of the previous week, and 0 gives the last day
     * of the current one.
     */
    public synchronized Calendar getPreviousWeek(Calendar lastWeek, int backFactor, boolean setEndOfDay) {
        lastWeek.add(Calendar.DATE, (-backFactor * 7));
        lastWeek.set(Calendar.DAY_OF_WEEK, lastWeek.getFirstDayOfWeek());
        lastWeek.add(Calendar.DATE, 6);
        if (setEndOfDay)
            setEndOfDay(lastWeek);
        return lastWeek;
    }

    /**
     * Lands on December 31 of the year backFactor years back. The time of day is kept unless
     * setEndOfDay is true.
     */
    public synchronized Calendar getPreviousYear(Calendar currentCal, int backFactor, boolean setEndOfDay) {
        currentCal.add(Calendar.YEAR, -backFactor);
        currentCal.set(Calendar.MONTH, Calendar.DECEMBER);
        currentCal.set(Calendar.DAY_OF_MONTH, 31);
        if (setEndOfDay)
            setEndOfDay(currentCal);
        return currentCal;
    }

    /**
     * Not synchronized because it builds its own format. Returns "" if either date is null.
     */
    public String formatRange(Date startDate, Date endDate) {
        String range = "";
        if (startDate != null && endDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d-M-yy hh:mm a");
            range += dateFormat.format(startDate);
            range += " To ";
            range += dateFormat.format(endDate);
        }
        return range;
    }

    /**
     * Moves the given calendar back minusFactor days in place and returns it.
     */
    public synchronized Calendar minusDays(Calendar date, int minusFactor) {
        date.add(Calendar.DATE, (-minusFactor));
        return date;
    }


    public synchronized Calendar setStartOfMonth(Calendar cal, boolean isStartDate) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (isStartDate)
            setStartOfDay(cal);
        return cal;
    }

    /**
     * getActualMaximum gives 28, 29, 30 or 31 for the target month, so going back one month from a
     * 31-day month lands on that month's real last day.
     */
    public synchronized Calendar getPreviousMonth(Calendar currentCal, int minusFactor, boolean setEndOfDay) {
        currentCal.add(Calendar.MONTH, -minusFactor);
        currentCal.set(Calendar.DAY_OF_MONTH, currentCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (setEndOfDay) {
            setEndOfDay(currentCal);
        }
        return currentCal;
    }

    /**
     * A time of zero or below gives "". Any other time is formatted and wrapped in parentheses.
     */
    public synchronized String formatDateTime(long time) {
        SimpleDateFormat format;
        String retVal = "";
        try {
            if (time > 0) {
                format = new SimpleDateFormat("EEE dd MMM, yyyy hh:mm:ss a");
                retVal = "(" + format.format(new Date(time)) + ")";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
}
