package bratenia.ccma.baseline;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.utils.range.IndexSet;

import java.util.Arrays;

/**
 * Flags the signal points of a spectrum: those that rise above its lower envelope by more than a few noise levels,
 * widened by a margin; the rest are baseline.
 */
public final class ZeroFlagger
{
    private ZeroFlagger()
    {
    }

    /**
     * @param includeDeleted whether the points of region deletions are flagged too
     * @param strict whether a lower threshold (3 instead of 5 noise levels) flags more points
     * @return per point, true for signal
     */
    public static boolean[] computeFlags(Spectrum spectrum, boolean includeDeleted, boolean strict)
    {
        double[] data = spectrum.getData();
        int n = data.length, window = Math.max(8, n / 64), margin = Math.max(2, window / 4);
        double threshold = (strict ? 3 : 5) * noise(data);
        double[] envelope = smooth(lowerEnvelope(data, window), window), level = smooth(data, 2);
        boolean[] signal = new boolean[n];
        for (int i = 0; i < n; i++)
            signal[i] = level[i] - envelope[i] > threshold;
        boolean[] flags = new boolean[n];
        for (int i = 0; i < n; i++)
            if (signal[i])
                Arrays.fill(flags, Math.max(0, i - margin), Math.min(n, i + margin + 1), true);
        if (includeDeleted)
            for (IndexSet deleted : PeakAnalysis.collectRegionDeletions(spectrum))
                deleted.forEach(i -> flags[i] = true);
        return flags;
    }

    /** The noise level: the median absolute first difference, scaled to a standard deviation. */
    static double noise(double[] data)
    {
        double[] diff = new double[Math.max(1, data.length - 1)];
        for (int i = 0; i + 1 < data.length; i++)
            diff[i] = Math.abs(data[i + 1] - data[i]);
        Arrays.sort(diff);
        return diff[diff.length / 2] / (0.6745 * Math.sqrt(2));
    }

    /** The minimum over the window centred on each point. */
    private static double[] lowerEnvelope(double[] data, int window)
    {
        double[] min = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            double m = Double.POSITIVE_INFINITY;
            for (int j = Math.max(0, i - window / 2); j < Math.min(data.length, i + window / 2 + 1); j++)
                m = Math.min(m, data[j]);
            min[i] = m;
        }
        return min;
    }

    /** The mean over the window centred on each point. */
    private static double[] smooth(double[] data, int window)
    {
        double[] sum = new double[data.length + 1], mean = new double[data.length];
        for (int i = 0; i < data.length; i++)
            sum[i + 1] = sum[i] + data[i];
        for (int i = 0; i < data.length; i++) {
            int from = Math.max(0, i - window / 2), to = Math.min(data.length, i + window / 2 + 1);
            mean[i] = (sum[to] - sum[from]) / (to - from);
        }
        return mean;
    }
}
