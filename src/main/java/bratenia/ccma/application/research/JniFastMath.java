package bratenia.ccma.application.research;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.concentration.fitting.QpSolver;
import bratenia.ccma.concentration.fitting.FitResult;
import bratenia.utils.natives.NativeSupport;
import bratenia.utils.logging.Log;
import bratenia.utils.math.NumUtil;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import java.util.Iterator;
import java.util.List;

import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.store.Primitive64Store;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.structure.ElementView2D;

/**
 * Java entry points to the native shape-cost and QP routines; solvePenalizedQp uses the Java
 * solver when nativeAvailable is false.
 */
public class JniFastMath {

    /**
     * Evaluated once at class initialization; being public and non-final, it can be reassigned to
     * force the Java path.
     */
    public static boolean nativeAvailable = NativeSupport.isAvailable();
    public static boolean useJavaFallback = false;

    public static int summarize(Spectrum spectrum, List<? extends CompoundDefinition> compounds) {
        double[] dimensions = new double[]{
                spectrum.getData().length,
                spectrum.getSweepWidth(),
                spectrum.getCarrierOffset(),
                spectrum.getLineWidth(),
                spectrum.getCalibration().getScale(),
                spectrum.getCalibration().getOffset(),
                spectrum.getCalibration().getShift(),
                spectrum.getCalibration().getReference().getCenterPpm()
        };

        double[] reals = spectrum.getData().clone();
        double scale = 1.0 / spectrum.getFrequency();
        for(int i = 0; i < reals.length; i++) {
            reals[i] *= scale;
        }

        int nPeaks = compounds.stream().mapToInt(compound -> compound.getClusterCount()).sum();

        return 0;
    }

    /**
     * Computes, in native code, the shape cost of the experiment vector against the simulated vector
     * between the given start and end indices.
     * @param spectrumData Experiment vector
     * @param simulationData Simulated vector
     * @param startIndex First index of the range
     * @param endIndex Last index of the range
     * @return The shape cost
     */
    private static native double costOfShape(double[] spectrumData, double[] simulationData, int startIndex, int endIndex);

    private static native double costOfShapeCos(double[] spectrumData, double[] simulationData, int startIndex, int endIndex);

    /**
     * Solves a QP problem in native code from a precomputed Hessian.
     * @param hessianMatrix n x n matrix of doubles, as a row-major double array
     * @param transposeResponseData row-major double array with length 1 * n
     * @param lInequalityVector lower bound on each coefficient
     * @param solutionCoefficients Buffer where the solution is written to
     * @return Exit code of the solver
     */
    private static native int qpSolveHessianReady(double[] hessianMatrix, double[] transposeResponseData, double[] lInequalityVector, double[] solutionCoefficients);

    /**
     * Fits the coefficients b of
     * <pre>
     *   X &times; b = y
     * </pre>
     * in native code, where
     * <ul>
     * <li> X is the design matrix
     * <li> y is the response vector and
     * <li> b is the vector of effects (aka coefficients)
     * </ul>
     * with lower bounds on b given by lInequality.
     *
     * @param designMatrix n x m matrix of doubles
     * @param response vector with length n
     * @param lInequality vector with length m of lower bound each on coefficient
     * @param solutionCoefficients Buffer where the solution is written to
     * @return Exit code of the solver
     */
    private static native int penalizedQpSolve(double[] designMatrix, boolean columnMajor, double[] response, double[] initialCoefficients, double[] lInequality, double[] solutionCoefficients, int maxIter, double zeroLimit, double[] yhat, double[] rexp);

    private static native int penalizedQpSolveSparse(long[] i, long[] j, double[] designMatrix, boolean columnMajor, double[] response, double[] initialCoefficients, double[] lInequality, double[] solutionCoefficients, int maxIter, double zeroLimit, double[] yhat, double[] rexp);

    /**
     * Computes the shape cost of two vectors over the range of the given index set.
     * @param fit Simulation vector
     * @param data Experiment vector
     * @param intIntervalSet Set of indices for the spectrum
     * @return The shape cost
     */
    public static double shapeCost(double[] fit, double[] data, IndexSet intIntervalSet) {
        // Only the low and high bounds of the index set reach native code, so the range is treated
        // as contiguous.
        return costOfShape(fit, data, intIntervalSet.low(), intIntervalSet.high());
    }

    /**
     * Computes the cosine shape cost of two vectors over the range of the given index set.
     * @param fit Simulation vector
     * @param data Experiment vector
     * @param intIntervalSet Set of indices for the spectrum
     * @return The shape cost
     */
    public static double shapeCostCos(double[] fit, double[] data, IndexSet intIntervalSet) {
        return costOfShapeCos(fit, data, intIntervalSet.low(), intIntervalSet.high());
    }

    /**
     * Solves a QP problem in native code, building the Hessian X'X and the linear term -X'Y first.
     * @param X The simulation design matrix
     * @param Y The experimental data response
     * @param coefficientBounds Lower bounds of the coefficients
     * @return A result with the solver's exit code and the coefficients
     */
    public static FitResult solveQp(SparseStore X, DenseArray<Double> Y, List<Range> coefficientBounds) {
        FitResult result = new FitResult(null, 0);
        int nT = coefficientBounds.size();
        double[] dCoefficients = new double[nT];

        // X'X is nT x nT, so X must have exactly one column per coefficient bound.
        Primitive64Store matX = Primitive64Store.FACTORY.make(nT, nT);
        X.transpose().multiply(X, matX);

        Primitive64Store matY = Primitive64Store.FACTORY.make(nT, 1);
        // Minimizing |Xb - Y|^2 is the same as minimizing 0.5 b'(X'X)b + (-X'Y)'b, hence the
        // negation below.
        X.transpose().multiply(Y, matY);
        matY.negateColumn(0);
        double [] dL = new double[nT];
        for(int i = 0; i < coefficientBounds.size(); i++) {
            dL[i] = coefficientBounds.get(i).getLower();
        }

        // X'X is symmetric and the linear term is n x 1, so row- and column-major flattening give
        // the same arrays. Only the lower end of each Range reaches the solver.
        int errCode = qpSolveHessianReady(matX.toRawCopy1D(), matY.toRawCopy1D(), dL, dCoefficients);
        result.setErrorCode(errCode);
        result.setCoefficients(dCoefficients);
        return result;
    }

    /**
     * Fits the coefficients b of
     * <pre>
     *   X &times; b = y
     * </pre>
     * where
     * <ul>
     * <li> X is the design matrix
     * <li> y is the response vector and
     * <li> b is the vector of effects (aka coefficients)
     * </ul>
     * with lower bounds on b taken from coefficientBounds. Uses the native solver, or the Java solver
     * when the native library is not available and the fallback is enabled.
     *
     * @param designMatrix n x m matrix of doubles
     * @param columnMajor whether the dense design matrix is column-major
     * @param response vector with length n
     * @param initialCoefficients starting coefficients, or null to start from ones
     * @param coefficientBounds lower bound of each coefficient
     * @param maxIter maximum number of iterations
     * @param zeroLimit zero limit passed to the solver
     * @param progressListener listener for the Java solver
     * @param cancellationToken cancellation token for the Java solver
     * @return A result with the solver's exit code and the coefficients, clamped to be non-negative
     */
    public static FitResult solvePenalizedQp(SparseStore designMatrix, boolean columnMajor, DenseArray<Double> response,
                                             double[] initialCoefficients, List<Range> coefficientBounds,
                                             int maxIter, double zeroLimit,
                                             Progress progressListener,
                                             CancelFlag cancellationToken) {
        FitResult result = new FitResult();

        // The Java solver's result is returned as is, so the non-negative clamp at the end applies
        // only to the native path.
        if(!nativeAvailable) {
            return QpSolver.fitIterative(designMatrix, columnMajor, response, initialCoefficients, coefficientBounds, maxIter, zeroLimit, progressListener, cancellationToken);
        }

        int nObservations = (int) response.size();
        int nCoefficients = coefficientBounds.size();

        double[] dCoefficients = new double[nCoefficients];

        double[] dInitialCoefficients = new double[nCoefficients];
        double[] yhat = new double[nObservations];
        double[] rexp = new double[nObservations];
        double[] dL = new double[nCoefficients];

        // Null starts every coefficient at 1.0. A given array must hold at least nCoefficients
        // values, or arraycopy throws; extra values are ignored.
        if(initialCoefficients == null) {
            NumUtil.fill(dInitialCoefficients, 1.0);
        } else {
            System.arraycopy(initialCoefficients, 0, dInitialCoefficients, 0, nCoefficients);
        }

        for(int i = 0; i < nCoefficients; i++) {
            dL[i] = coefficientBounds.get(i).getLower();
        }

        int errCode;
        if(nativeAvailable) {
            Log.info("sending sparse matrix to C");
            // passes sparse matrices to native library via three arrays: rows, columns, and values -- one per nonzero
            int nNonzeroes = (int) designMatrix.nonzeros().estimateSize();
            // The arrays are sized from estimateSize(), and the loop below writes one slot per
            // nonzero, so the two counts must agree.
            long[] iX = new long[nNonzeroes];
            long[] iY = new long[nNonzeroes];
            double[] dX = new double[nNonzeroes];
            int idx = 0;
            Iterator iterator = designMatrix.nonzeros().iterator();
            while(iterator.hasNext()) {
                ElementView2D element2D = (ElementView2D) iterator.next();
                // iX receives column indices and iY row indices; the call below passes iY as i and
                // iX as j.
                iX[idx] = element2D.column();
                iY[idx] = element2D.row();
                dX[idx] = element2D.doubleValue();
                idx++;
            }

            // The sparse triplets are always declared column-major, whatever columnMajor says.
            errCode = penalizedQpSolveSparse(iY, iX, dX, true, response.toRawCopy1D(), dInitialCoefficients, dL, dCoefficients, maxIter, zeroLimit, yhat, rexp);

        } else {
            Log.info("sending full dense matrix to C");
            errCode = penalizedQpSolve(designMatrix.toRawCopy1D(), columnMajor, response.toRawCopy1D(), dInitialCoefficients, dL, dCoefficients, maxIter, zeroLimit, yhat, rexp);
        }

        Log.info("came back with exitFlag= " + errCode);
        result. setErrorCode(errCode);
        result.setCoefficients(dCoefficients);

        double[] coeffs = result.getCoefficients();
        // forces a lower bound of zero on the coefficients
        for(int i = 0; i < result.getCoefficients().length; i++) {
            // For example, -0.02 becomes 0.0 even when its lower bound allowed it. Math.max keeps
            // NaN, so a NaN coefficient stays NaN.
            coeffs[i] = Math.max(0.0, coeffs[i]);
        }
        return result;
    }
}
