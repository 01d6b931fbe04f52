package bratenia.ccma.core.peak;

import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the peaks of a curve.
 */
public final class PeakFinder
{
    private PeakFinder()
    {
    }

    /** The local maxima (or minima) in order, each as the points from the foot before it to the foot after it. */
    public static Interval[] findPeaks(double[] data, boolean maxima)
    {
        double sign = maxima ? 1 : -1;
        List<Interval> peaks = new ArrayList<>();
        for (int i = 1; i < data.length - 1; i++) {
            if (!(sign * data[i] > sign * data[i - 1] && sign * data[i] >= sign * data[i + 1]))
                continue;
            int left = i, right = i;
            while (left > 0 && sign * data[left - 1] < sign * data[left])
                left--;
            while (right < data.length - 1 && sign * data[right + 1] <= sign * data[right])
                right++;
            peaks.add(new IndexSet(left, right));
        }
        return peaks.toArray(new Interval[0]);
    }
}
