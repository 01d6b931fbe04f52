package bratenia.utils.math;

import bratenia.utils.range.Range;

/**
 * Extremes and sums of arrays.
 */
public final class ArrayStats
{
    private ArrayStats()
    {
    }

    /** The smallest and largest value of the points from first to last (inclusive). */
    public static Range maxInRange(double[] data, int first, int last)
    {
        double min = data[first], max = data[first];
        for (int i = first + 1; i <= last; i++) {
            min = Math.min(min, data[i]);
            max = Math.max(max, data[i]);
        }
        return new Range(min, max);
    }

    /** The smallest and largest value. */
    public static Range minMax(double[] data)
    {
        return maxInRange(data, 0, data.length - 1);
    }

    public static double sum(double[] data)
    {
        return NumUtil.sum(data, 0, data.length - 1);
    }
}
