package bratenia.utils.math;

/**
 * Compares the shape of a kernel with the data at every shift.
 */
public final class ShapeMath
{
    /** How two shapes are compared: the cosine of their angle (a score, 1 is best) or Belongie's chi-square cost of their normalized values (0 is best). */
    public enum Metric
    {
        COSINE, BELONGIE
    }

    private ShapeMath()
    {
    }

    /**
     * Slides the kernel's points kFrom..kTo (kTo -1 for its end) over the data's points dFrom..dTo and compares them at
     * each shift; element s of the result compares the kernel with the data from dFrom + s. Data outside the array
     * counts as zero.
     */
    public static double[] correlate(double[] kernel, int kFrom, int kTo, double[] data, int dFrom, int dTo, Metric metric)
    {
        int last = kTo < 0 ? kernel.length - 1 : kTo, length = last - kFrom + 1;
        double[] result = new double[Math.max(0, dTo - dFrom + 2 - length)];
        double kNorm = 0;
        for (int k = kFrom; k <= last; k++)
            kNorm += kernel[k] * kernel[k];
        kNorm = Math.sqrt(kNorm);
        for (int s = 0; s < result.length; s++) {
            double dot = 0, dNorm = 0;
            for (int k = 0; k < length; k++) {
                double d = at(data, dFrom + s + k);
                dot += kernel[kFrom + k] * d;
                dNorm += d * d;
            }
            dNorm = Math.sqrt(dNorm);
            if (metric == Metric.COSINE) {
                result[s] = kNorm == 0 || dNorm == 0 ? 0 : dot / (kNorm * dNorm);
                continue;
            }
            double cost = 0;
            for (int k = 0; k < length; k++) {
                double a = kNorm == 0 ? 0 : kernel[kFrom + k] / kNorm, b = dNorm == 0 ? 0 : at(data, dFrom + s + k) / dNorm;
                if (a + b != 0)
                    cost += (a - b) * (a - b) / (a + b);
            }
            result[s] = cost;
        }
        return result;
    }

    private static double at(double[] data, int i)
    {
        return i < 0 || i >= data.length ? 0 : data[i];
    }
}
