/*
 * Checks that the autofit loop counts come from Preferences: shipped defaults once the preferences
 * file is deleted, user-set values surviving a reload, and listeners told only of changes to the
 * keys they follow.
 */
package bratenia.ccma.concentration.fitting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.settings.ColorChooser;
import bratenia.ccma.application.settings.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutoFitSettingsTest
{
    @Test
    void loopsComeFromThePreferencesWhichTheUserCanSet() throws Exception
    {
        // The preferences file path comes from a system property, so deleting it and reloading
        // gives the shipped defaults of 3 and 10.
        Files.deleteIfExists(Path.of(System.getProperty("ccma.preferences")));
        Preferences.reload();
        AutoFitSettings shipped = new AutoFitSettings();
        assertEquals(3, shipped.getSnappingLoops());
        assertEquals(10, shipped.getMonteCarloLoops());

        List<String> heard = new ArrayList<>();
        ColorChooser listener = heard::add;
        Preferences.addListener(listener, "profiler.autofit.snappingloops");
        Preferences.addListener(listener, "profiler.autofit.montecarloloops");
        Preferences.set("profiler.autofit.snappingloops", 5);
        // Setting the same value twice is expected to notify only once. The unwatched key and
        // montecarloloops, set after the listener is removed, notify no one.
        Preferences.set("profiler.autofit.snappingloops", 5);
        Preferences.set("profiler.recentfile.count", 4);
        Preferences.removeListener(listener);
        Preferences.set("profiler.autofit.montecarloloops", 7);
        assertEquals(List.of("profiler.autofit.snappingloops"), heard);

        Preferences.reload();
        AutoFitSettings own = new AutoFitSettings();
        assertEquals(5, own.getSnappingLoops());
        assertEquals(7, own.getMonteCarloLoops());
        assertTrue(Preferences.isEmpty("no.such.key"));
    }
}
