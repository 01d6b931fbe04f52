package bratenia.utils;

/**
 * Switches that depend on the platform or on how the program was started.
 */
public final class FeatureFlags
{
    private FeatureFlags()
    {
    }

    /** Experimental features are shown when the program runs with -Dccma.experimental=true. */
    public static boolean isExperimental()
    {
        return Boolean.getBoolean("ccma.experimental");
    }

    public static boolean isOsx()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
