package bratenia.ccma.engine.refine;

import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer.Optimum;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits Lorentzian peaks (area, centre and width in points) to a spectrum's points by non-linear least squares.
 */
public final class PhaseRefiner
{
    private PhaseRefiner()
    {
    }

    /**
     * Refines the peaks to the data over the fit range by Levenberg-Marquardt.
     * @param weights the weight of each point, or null for equal weights
     * @param cancel asked before the fit, or null
     * @return the refined peaks, or null when the fit fails, is cancelled or no longer lowers the squared residual
     */
    public static List<PhasePoint> refine(Spectrum spectrum, double[] data, Range fitRangePpm, List<PhasePoint> peaks, double[] weights, CancelFlag cancel)
    {
        IndexSet points = spectrum.convertRange(Unit.PPM, Unit.PTS, fitRangePpm).toIndexSet().intersect(spectrum.getIndexRange());
        if (points == null || peaks.isEmpty() || cancel != null && cancel.isCancelled())
            return null;
        int n = points.size(), m = peaks.size();
        double[] target = new double[n], w = new double[n], start = new double[3 * m];
        for (int i = 0; i < n; i++) {
            target[i] = data[points.low() + i];
            w[i] = weights == null ? 1 : weights[points.low() + i];
        }
        for (int k = 0; k < m; k++) {
            start[3 * k] = peaks.get(k).amplitude;
            start[3 * k + 1] = peaks.get(k).center;
            start[3 * k + 2] = peaks.get(k).width;
        }
        try {
            Optimum fit = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder().start(start).target(target).weight(new DiagonalMatrix(w))
                    .maxEvaluations(10000).maxIterations(10000).model(p -> model(p.toArray(), points.low(), n)).build());
            double before = cost(model(start, points.low(), n).getFirst().toArray(), target, w), after = fit.getCost() * fit.getCost();
            if (!(after < before * (1 - 1e-9)))
                return null;
            List<PhasePoint> result = new ArrayList<>();
            double[] p = fit.getPoint().toArray();
            for (int k = 0; k < m; k++)
                result.add(PhasePoint.of(p[3 * k], p[3 * k + 1], Math.abs(p[3 * k + 2])));
            return result;
        }
        catch (RuntimeException e) {
            Log.log("peak fit failed: " + e);
            return null;
        }
    }

    private static double cost(double[] values, double[] target, double[] w)
    {
        double c = 0;
        for (int i = 0; i < values.length; i++)
            c += w[i] * (values[i] - target[i]) * (values[i] - target[i]);
        return c;
    }

    /** The peaks' values at the points and their Jacobian, for parameters (area, centre, width) per peak. */
    private static Pair<RealVector,RealMatrix> model(double[] p, int first, int n)
    {
        double[] values = new double[n];
        double[][] jacobian = new double[n][p.length];
        for (int k = 0; k < p.length; k += 3)
            for (int i = 0; i < n; i++) {
                double a = p[k], hw = p[k + 2] / 2, d = first + i - p[k + 1], q = d * d + hw * hw;
                values[i] += a * hw / Math.PI / q;
                jacobian[i][k] = hw / Math.PI / q;
                jacobian[i][k + 1] = a * hw / Math.PI * 2 * d / (q * q);
                jacobian[i][k + 2] = a / (2 * Math.PI) * (d * d - hw * hw) / (q * q);
            }
        return new Pair<>(new ArrayRealVector(values, false), new Array2DRowRealMatrix(jacobian, false));
    }
}
