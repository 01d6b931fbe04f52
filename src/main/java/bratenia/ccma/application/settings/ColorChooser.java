package bratenia.ccma.application.settings;

/**
 * Told when a preference changes.
 */
@FunctionalInterface
public interface ColorChooser
{
    void preferenceChanged(String key);
}
