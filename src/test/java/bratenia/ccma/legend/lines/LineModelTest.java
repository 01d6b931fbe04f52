/*
 * Checks LineModel through its public calls. Lines sit in named groups. A line listener hears only
 * the key it registered for, or every line when registered with null, the same as addListener. A
 * contents listener hears changes to its one group. The colour cycler walks the palette, skipping
 * colours already in use and excluded ones. The Recorder turns each callback into a short string,
 * so a whole run is compared as one ordered list.
 */
package bratenia.ccma.legend.lines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.ui.peak.PeakColors;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class LineModelTest
{
    /** Records the events it is told, as text. */
    private static final class Recorder extends LineListenerAdapter implements ContentsListener
    {
        final List<String> events = new ArrayList<>();

        @Override
        public void lineAdded(Object line, Object owner)
        {
            events.add("added " + line + " to " + owner);
        }

        @Override
        public void lineRemoved(Object line, Object owner)
        {
            events.add("removed " + line + " from " + owner);
        }

        @Override
        public void colorChanged(Object line, Object owner, Color newColor)
        {
            events.add("color " + line);
        }

        @Override
        public void visibilityChanged(Object line, Object owner, boolean newVisibility)
        {
            events.add("visible " + line + " " + newVisibility);
        }

        @Override
        public void contentsChanged(Object owner)
        {
            events.add("contents " + owner);
        }
    }

    @Test
    void linesAreGroupedAndEachListenerHearsItsOwnKeys()
    {
        LineModel model = new LineModel();
        // Four recorders: one keyed to line "a", one registered with a null key, one through
        // addListener, and one for group "overlays".
        Recorder one = new Recorder(), all = new Recorder(), global = new Recorder(), group = new Recorder();
        model.addLineListener("a", one);
        model.addLineListener(null, all);
        model.addListener(global);
        model.addContentsListener("overlays", group);

        model.addLine("a", "overlays", "A", null, Color.RED, true);
        model.addLine("b", "overlays", "B", "second", Color.BLUE, null, Path.of("b.cnx"));
        model.addLine("c", "spectrum", "C", "", Color.GREEN, true);
        // Setting the colour a line already has, and below the visibility it already has, must
        // raise no event; the assertions expect exactly one colour event and one visibility event
        // for "a".
        model.setColor("a", Color.RED);
        model.setColor("a", Color.ORANGE);
        model.setVisible("a", true);
        model.setVisible("a", false);
        // Reordering the group is heard only by the contents listener, not as a line event.
        model.setLinesOrder("overlays", new ArrayList<>(List.of("b", "a")));
        model.removeLine("c");

        assertEquals(List.of("added a to overlays", "color a", "visible a false"), one.events);
        // The null-keyed listener hears every line in call order, including the later removal of
        // "c".
        assertEquals(List.of("added a to overlays", "added b to overlays", "added c to spectrum", "color a", "visible a false", "removed c from spectrum"), all.events);
        // addListener and addLineListener(null, …) are expected to deliver the same sequence.
        assertEquals(all.events, global.events);
        // Three events for "overlays": adding "a", adding "b" and the reorder; line "c" in
        // "spectrum" never reaches this listener.
        assertEquals(List.of("contents overlays", "contents overlays", "contents overlays"), group.events);
        assertEquals(List.of("b", "a"), model.getLines("overlays"));
        // Removing "c", the only line of "spectrum", leaves that group gone.
        assertFalse(model.hasGroup("spectrum"));
        assertEquals(Path.of("b.cnx"), model.getPath("b"));
        assertEquals("second", model.getDescription("b"));
        // Line "b" was added with null as its sixth argument; the test expects it visible with its
        // visibility fixed, so setVisible on it throws.
        assertTrue(model.isVisible("b") && model.isVisibilityFixed("b"));
        assertThrows(UnsupportedOperationException.class, () -> model.setVisible("b", false));
        // A key already present is refused even in the same group, and a blank name such as a
        // single space is refused too.
        assertThrows(IllegalArgumentException.class, () -> model.addLine("a", "overlays", "again", null, Color.RED, true));
        assertThrows(IllegalArgumentException.class, () -> model.addLine("d", "overlays", " ", null, Color.RED, true));
    }

    @Test
    void colorCyclerSkipsTheColorsLinesUseAndTheExcludedOnes()
    {
        List<Color> palette = PeakColors.getPalette();
        LineModel model = new LineModel();
        // Line "a" takes palette colour 0 and colour 1 is excluded, so the first round starts at
        // index 2.
        model.addLine("a", "g", "A", null, palette.get(0), true);
        PaletteCycler cycler = model.getColorCycler();
        cycler.setExcludedColors(palette.get(1));

        assertEquals(palette.get(2), cycler.next());
        assertEquals(palette.get(3), cycler.next());
        // Draws indices 4 to the end, finishing the first round; none of them may be the excluded
        // colour.
        for (int i = 4; i < palette.size(); i++)
            assertNotEquals(palette.get(1), cycler.next());
        // on the second round the colour of line "a" has been handed out once, so it comes again; the excluded one never does
        assertEquals(palette.get(0), cycler.next());
        // The second round then goes on in palette order, skipping index 1 again.
        assertEquals(palette.get(2), cycler.next());
    }

    @Test
    void colorCyclerSkipsTheExcludedColorsWhileNoLineIsThere()
    {
        List<Color> palette = PeakColors.getPalette();
        PaletteCycler cycler = new LineModel().getColorCycler();
        // With no line present only the exclusions matter: indices 0 and 2 are skipped, giving 1
        // and then 3.
        cycler.setExcludedColors(palette.get(0), palette.get(2));

        assertEquals(palette.get(1), cycler.next());
        assertEquals(palette.get(3), cycler.next());
    }
}
