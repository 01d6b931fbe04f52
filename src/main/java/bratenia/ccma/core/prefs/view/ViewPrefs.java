package bratenia.ccma.core.prefs.view;

import bratenia.ccma.application.settings.Preferences;

/**
 * The view settings of the preferences.
 */
public final class ViewPrefs
{
    private ViewPrefs()
    {
    }

    /** The ppm width of the Profiler's initial zoom. */
    public static double getDefaultZoom()
    {
        return Math.abs(Preferences.getDouble("profiler.initial.zoom.left") - Preferences.getDouble("profiler.initial.zoom.right"));
    }
}
