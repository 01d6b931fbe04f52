package bratenia.ccma.profiler;

/**
 * The parts of the application that have a settings pane.
 */
public enum SettingsCategory
{
    PROFILER
}
