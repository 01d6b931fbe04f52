/*
 * Holds a fixed palette of ten colours in a set order and hands out that one list.
 */
package bratenia.ccma.ui.peak;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * The colours given in turn to compound and overlay lines.
 */
public final class PeakColors
{
    /**
     * List.of makes the list unmodifiable, so every caller shares these entries and none can alter
     * them.
     */
    private static final List<Color> PALETTE = List.of(Color.web("#1f77b4"), Color.web("#ff7f0e"), Color.web("#2ca02c"), Color.web("#d62728"),
        Color.web("#9467bd"), Color.web("#8c564b"), Color.web("#e377c2"), Color.web("#7f7f7f"), Color.web("#bcbd22"), Color.web("#17becf"));

    private PeakColors()
    {
    }

    public static List<Color> getPalette()
    {
        return PALETTE;
    }
}
