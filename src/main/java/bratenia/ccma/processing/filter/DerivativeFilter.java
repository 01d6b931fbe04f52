package bratenia.ccma.processing.filter;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Savitzky-Golay filters: smoothing and derivatives from a least-squares polynomial over a moving window.
 */
public final class DerivativeFilter
{
    private DerivativeFilter()
    {
    }

    /**
     * The data filtered with a polynomial of the given degree over an odd window of points; the points past the ends
     * repeat the end points.
     * @param derivative 0 to smooth, 1 for the first derivative (per point), ...
     */
    public static double[] apply(double[] data, int window, int degree, int derivative)
    {
        int half = window / 2;
        RealMatrix a = new Array2DRowRealMatrix(2 * half + 1, degree + 1);
        for (int r = -half; r <= half; r++)
            for (int c = 0; c <= degree; c++)
                a.setEntry(r + half, c, Math.pow(r, c));
        RealMatrix fit = new LUDecomposition(a.transpose().multiply(a)).getSolver().getInverse().multiply(a.transpose());
        double[] weights = fit.getRow(derivative);
        double factor = CombinatoricsUtils.factorialDouble(derivative);
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++)
            for (int r = -half; r <= half; r++)
                result[i] += factor * weights[r + half] * data[Math.max(0, Math.min(data.length - 1, i + r))];
        return result;
    }
}
