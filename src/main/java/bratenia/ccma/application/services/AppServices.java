package bratenia.ccma.application.services;

import bratenia.ccma.application.settings.Preferences;

/**
 * The application's shared services.
 */
public final class AppServices
{
    private static final AppServices instance = new AppServices();

    private AppServices()
    {
    }

    public static AppServices getInstance()
    {
        return instance;
    }

    public Preferences getPreferences()
    {
        return Preferences.getInstance();
    }

    /** Whether this is the build for benchtop spectrometers: it is not. */
    public boolean isBenchtop()
    {
        return false;
    }
}
