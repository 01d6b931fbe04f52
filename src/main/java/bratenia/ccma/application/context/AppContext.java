package bratenia.ccma.application.context;

/**
 * The running application's own licence state. This build ships no licence verifier, so no installed licence can
 * verify and the application counts as unlicensed.
 */
public final class AppContext
{
    private static final AppContext current = new AppContext();

    private AppContext()
    {
    }

    public static AppContext current()
    {
        return current;
    }

    /** Whether an installed licence verifies: never, in this build. */
    public boolean isLicensed()
    {
        return false;
    }
}
