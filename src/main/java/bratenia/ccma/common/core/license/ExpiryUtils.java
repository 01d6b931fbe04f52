package bratenia.ccma.common.core.license;

import bratenia.utils.DateUtils;

/**
 * Expiry dates: a licence is valid up to the end of its expiry day.
 */
public final class ExpiryUtils
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ExpiryUtils()
    {
    }

    /** The last millisecond of the day that holds the time; "never" ({@link Long#MAX_VALUE}) stays. */
    public static long endOfDay(long time)
    {
        return time == Long.MAX_VALUE ? time : DateUtils.startOfDay(DateUtils.startOfDay(time) + DAY + DAY / 2) - 1;
    }
}
