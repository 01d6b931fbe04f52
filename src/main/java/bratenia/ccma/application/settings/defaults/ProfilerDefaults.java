package bratenia.ccma.application.settings.defaults;

import java.nio.file.Paths;

/**
 * Defaults of the Profiler's settings that depend on the machine.
 */
public final class ProfilerDefaults
{
    /** The standard document folder: the user's Documents folder. */
    public static final String DEFAULT_STANDARD_DOCDIR = Paths.get(System.getProperty("user.home"), "Documents").toString();

    private ProfilerDefaults()
    {
    }
}
