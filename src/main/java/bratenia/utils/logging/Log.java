package bratenia.utils.logging;

/**
 * The application log: one line per message on the standard error stream.
 */
public final class Log
{
    private Log()
    {
    }

    public static void log(String message)
    {
        System.err.println(message);
    }

    /** Logs the message only if the caller's log switch is on. */
    public static void log(boolean enabled, String message)
    {
        if (enabled)
            log(message);
    }

    public static void log(Throwable t)
    {
        t.printStackTrace();
    }

    public static void info(String message)
    {
        log("INFO  " + message);
    }

    public static void info(String format, Object... args)
    {
        info(String.format(format, args));
    }

    public static void debug(String message)
    {
        log("DEBUG " + message);
    }

    public static void error(Throwable t)
    {
        error(String.valueOf(t.getMessage()), t);
    }

    public static void error(String message, Throwable t)
    {
        log("ERROR " + message);
        t.printStackTrace();
    }

    /** Logs a debug message only if the caller's log switch is on. */
    public static void debug(boolean enabled, String message)
    {
        if (enabled)
            debug(message);
    }

    public static void warn(String message)
    {
        log("WARN  " + message);
    }
}
