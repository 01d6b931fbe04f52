/*
 * Hands out palette colours in endless round-robin order. It skips excluded colours and, once per
 * pass, colours already used by lines of the model. Each nextColor call draws from the shared
 * cycle until isTaken accepts a colour. isTaken records every colour it inspects, so a colour in
 * use is skipped the first time it comes up and allowed afterwards until reset. hasNext is always
 * true.
 */
package bratenia.ccma.legend.lines;

import bratenia.ccma.ui.peak.PeakColors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

public final class PaletteCycler implements Iterator<Color>
{
    private static final List<Color> palette = PeakColors.getPalette();

    private final LineModel lines;
    private final Set<Color> excludedColors = new HashSet<>();
    private Iterator<Color> cycle;
    private Set<Color> takenColors = new HashSet<>();

    PaletteCycler(LineModel lines)
    {
        Preconditions.checkNotNull(lines);
        this.lines = lines;
        this.cycle = Iterables.cycle(palette).iterator();
    }

    public void setExcludedColors(Color... colors)
    {
        // A null array clears the exclusions, and exclusions persist across reset.
        Color[] cleanColors = (colors == null ? new Color[0] : colors);

        excludedColors.clear();
        excludedColors.addAll(Arrays.asList(cleanColors));
    }

    public void reset()
    {
        // Forgets the inspected colours and restarts at the first palette entry.
        takenColors.clear();
        cycle = Iterables.cycle(palette).iterator();
    }

    @Override
    public boolean hasNext()
    {
        return true;
    }

    public Color nextColor()
    {
        Color next = null;

        // Example with palette [A, B, C] and one line coloured A: the first call skips A and
        // returns B, the next call returns C, and the third returns A, since A was recorded when
        // it was first skipped.
        do
            next = cycle.next();
        while (isTaken(next));

        return next;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /** Whether the color must be skipped: excluded, or used by a line and not yet handed out since the last reset. */
    private boolean isTaken(Color color)
    {
        boolean taken = excludedColors.contains(color);
        for (Object line : lines.getLineKeys()) {
            Color lineCol = lines.getColor(line);

            boolean firstUsageOfTakenColor = lineCol.equals(color) && !takenColors.contains(lineCol);

            if (excludedColors.contains(color) || firstUsageOfTakenColor) {
                taken = true;
                break;
            }
        }
        // Recorded whether or not the colour was taken, so a line's colour stops blocking after
        // being skipped once, while excluded colours stay blocked.
        takenColors.add(color);
        return taken;
    }

    @Override
    public Color next() {
        return nextColor();
    }


}
