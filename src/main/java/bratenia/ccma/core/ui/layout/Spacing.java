package bratenia.ccma.core.ui.layout;

import javafx.scene.text.Font;

/**
 * Distances in the layout, in units of the default font size, so that the layout follows the font.
 */
public final class Spacing
{
    /** One unit: the default font size, in pixels. */
    public static final double UNIT = Font.getDefault().getSize();
    /** The name of the default font. */
    public static final String FONT_NAME = Font.getDefault().getName();
    /** The factor of the user's font size over the default one. */
    public static final double fontScale = 1.0;

    private Spacing()
    {
    }

    /** The distance of the given number of units. */
    public static double scale(double units)
    {
        return units * UNIT;
    }
}
