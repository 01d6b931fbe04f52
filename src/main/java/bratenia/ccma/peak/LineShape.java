package bratenia.ccma.peak;

import bratenia.utils.range.Range;

/**
 * Extents of Lorentzian peaks.
 */
public final class LineShape
{
    private LineShape()
    {
    }

    /** The range around a peak's centre that holds the given share of its area (same units as centre and width). */
    public static Range trace(double center, double width, double fraction)
    {
        double half = width / 2 * Math.tan(Math.PI * fraction / 2);
        return new Range(center - half, center + half);
    }
}
