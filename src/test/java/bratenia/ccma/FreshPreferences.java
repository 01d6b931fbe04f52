package bratenia.ccma;

import bratenia.ccma.application.settings.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Starts every test class with the shipped default preferences, whatever the classes before it saved. */
public final class FreshPreferences implements BeforeAllCallback
{
    @Override
    public void beforeAll(ExtensionContext context) throws Exception
    {
        // The ccma.preferences system property must be set; Path.of(null) throws. With the file
        // gone, the reload finds no saved preferences.
        Files.deleteIfExists(Path.of(System.getProperty("ccma.preferences")));
        Preferences.reload();
    }
}
