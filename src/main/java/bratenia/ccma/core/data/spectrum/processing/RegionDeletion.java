/*
 * A processing step that zeroes the data points its range covers, and compares and describes
 * itself by that range.
 */
package bratenia.ccma.core.data.spectrum.processing;

import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

/**
 * Sets a range of points to zero.
 */
public final class RegionDeletion implements ProcessingStep
{
    private final Range range;

    /** @param range the deleted points */
    public RegionDeletion(Range range)
    {
        this.range = range;
    }

    public Range getRange()
    {
        return range;
    }

    @Override
    public void apply(double[] data)
    {
        IndexSet points = range.toIndexSet();
        // Clamps the index set to the array, so a range that reaches past either end zeroes only
        // the part inside; for example, points 8..12 on 10 points zero indices 8 and 9.
        for (int i = Math.max(0, points.low()); i <= Math.min(data.length - 1, points.high()); i++)
            data[i] = 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RegionDeletion && range.equals(((RegionDeletion) o).range);
    }

    @Override
    public int hashCode()
    {
        return range.hashCode();
    }

    @Override
    public String toString()
    {
        return "Region Deletion " + range.describe();
    }
}
