package bratenia.utils;

import java.util.Calendar;

/**
 * Dates as milliseconds since the epoch, in the local time zone.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /** Now, moved by the amount of the calendar field (e.g. Calendar.MONTH, 6). */
    public static long relativeDate(int calendarField, int amount)
    {
        Calendar c = Calendar.getInstance();
        // add carries into the larger fields and keeps the day inside the new month, so January 31
        // plus one month gives the last day of February.
        c.add(calendarField, amount);
        return c.getTimeInMillis();
    }

    /** The start of the day that holds the time. */
    public static long startOfDay(long time)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Midnight in the default time zone, so the same instant can give different days on
        // machines in different zones.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
