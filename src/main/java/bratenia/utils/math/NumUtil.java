package bratenia.utils.math;

import no.uib.cipr.matrix.LowerSymmBandMatrix;

/**
 * Numeric helpers on arrays. Index bounds are inclusive.
 */
public final class NumUtil
{
    private NumUtil()
    {
    }

    public static double sum(double[] data, int first, int last)
    {
        double s = 0;
        for (int i = first; i <= last; i++)
            s += data[i];
        return s;
    }

    public static double mean(double[] data)
    {
        return sum(data, 0, data.length - 1) / data.length;
    }

    public static double meanOfRange(double[] data, int first, int last)
    {
        return sum(data, first, last) / (last - first + 1);
    }

    public static double standardDeviation(double[] data)
    {
        double m = mean(data), s = 0;
        for (double d : data)
            s += (d - m) * (d - m);
        return Math.sqrt(s / (data.length - 1));
    }

    /** The Euclidean norm. */
    public static double norm(double[] data)
    {
        double s = 0;
        for (double d : data)
            s += d * d;
        return Math.sqrt(s);
    }

    public static void fill(double[] data, double value)
    {
        java.util.Arrays.fill(data, value);
    }

    public static double round(double value, int decimals)
    {
        double f = Math.pow(10, decimals);
        return Math.round(value * f) / f;
    }

    public static double floor(double value, int decimals)
    {
        double f = Math.pow(10, decimals);
        return Math.floor(value * f) / f;
    }

    public static int indexOfMax(double[] data)
    {
        int best = 0;
        for (int i = 1; i < data.length; i++)
            if (data[i] > data[best])
                best = i;
        return best;
    }

    public static int indexOfMin(double[] data)
    {
        int best = 0;
        for (int i = 1; i < data.length; i++)
            if (data[i] < data[best])
                best = i;
        return best;
    }

    /** The second-difference penalty D'D of size n (D has the rows 1, -2, 1), a symmetric band matrix of bandwidth 2. */
    public static LowerSymmBandMatrix differencePenaltyMatrix(int n)
    {
        LowerSymmBandMatrix m = new LowerSymmBandMatrix(n, 2);
        double[] d = {1, -2, 1};
        for (int k = 0; k + 2 < n; k++)
            for (int a = 0; a < 3; a++)
                for (int b = 0; b <= a; b++)
                    m.add(k + a, k + b, d[a] * d[b]);
        return m;
    }

    /**
     * The noise of the data from start to end (-1 and -1 for all): the smallest standard deviation of the points of
     * non-zero weight over the stretches of {@code scale} points that hold at least half of such points; 0 if none does.
     */
    public static double noiseEstimate(double[] data, double[] weights, int start, int end, int scale)
    {
        int first = start < 0 ? 0 : start, last = end < 0 ? data.length - 1 : end;
        double best = Double.POSITIVE_INFINITY;
        for (int from = first; from + scale - 1 <= last; from += scale) {
            double sum = 0, squares = 0;
            int n = 0;
            for (int i = from; i < from + scale; i++)
                if (weights[i] != 0) {
                    sum += data[i];
                    squares += data[i] * data[i];
                    n++;
                }
            if (2 * n >= scale)
                best = Math.min(best, Math.sqrt(Math.max(0, (squares - sum * sum / n) / (n - 1))));
        }
        return Double.isInfinite(best) ? 0 : best;
    }

    /** The points from first to last, scaled to a Euclidean norm of 1 (left as they are when all are 0). */
    public static double[] normalizedCopy(double[] data, int first, int last)
    {
        double[] copy = java.util.Arrays.copyOfRange(data, first, last + 1);
        double n = norm(copy);
        if (n > 0)
            for (int i = 0; i < copy.length; i++)
                copy[i] /= n;
        return copy;
    }
}
