/*
 * Solves bounded linear least-squares fits of a profile by model columns as a convex quadratic
 * program, through ojAlgo or a native path. fitIterative repeats the solve with per-point weights:
 * points where the last fit overshoots the data are weighted by qpPenalty on the next pass. It
 * stops when the coefficient norm settles or the pass limit is reached. fitSparseQp does a single
 * solve, turns each column's Range into lower and upper bounds, and reports failure as null
 * coefficients with an error code.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.application.research.JniFastMath;
import bratenia.ccma.application.settings.Preferences;
import bratenia.utils.natives.NativeSupport;
import bratenia.utils.logging.Log;
import bratenia.utils.math.NumUtil;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.range.Range;

import java.util.List;

import org.ojalgo.array.ArrayR064;
import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.MatrixR064;
import org.ojalgo.matrix.store.Primitive64Store;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.convex.ConvexSolver;

public class QpSolver
    {

    static int maxIterations = 500;
    static boolean logEnabled = true;
    /**
     * Read once at class load; the native path is taken only if the preference is on and native
     * support is available.
     */
    static boolean useJniFast = Preferences.getBoolean("profiler.fit.usejnifast") && NativeSupport.isAvailable();
    
    /**
     * Indexed by FitResult error code: 1 infeasible, 3 not positive semi-definite, 4 no compounds,
     * 5 cancelled. Codes 6 to 9, including the 9 used for other solver failures, map to empty
     * strings.
     */
    public final static String[] errorMessages = new String[]
        {
        "no error",
        "Infeasible problem",
        "The Linear system is undetermined (fewer equations than unknwons.",
        "The Linear system is not positive semi-definnite.",
        "No compounds could be found in the specifed region(s).",
        "Cancel by user from the interface",
        "","","",""
        };

    
    /** fit using QP, iteratively penalizing the weights of points the fit overshoots unless qpPenalty is 1 */
    public static FitResult fitIterative(SparseStore simulationModel, boolean normalize, DenseArray<Double> profile, 
        double[] diagonalConstraints, List<Range> ranges, int qpIterations, double qpPenalty,
        Progress progressListener, CancelFlag cancellationToken)
        {
        // Returns the last good solve with negative coefficients clipped to 0. If the first pass
        // fails, it returns a result with null coefficients and the solver's error code. n is the
        // number of data rows, and the model must have the same row count.
        int n=(int)profile.size();
        SparseStore W = SparseStore.R064.make(n, n);        
        FitResult residualResult = new FitResult(), previousResult=new FitResult();
        DenseArray yApply = ArrayR064.FACTORY.make(n), YQ = ArrayR064.FACTORY.make(n);
        Primitive64Store fittedProfile = Primitive64Store.FACTORY.make(n, 1);
                
        SparseStore W_A=SparseStore.R064.make(simulationModel);
        DenseArray<Double> YQold;
      
        // normalize implicit weights to 1
        if(diagonalConstraints==null)
            {
            YQold = ArrayR064.FACTORY.make(n);
            YQold.fillAll(1d);
            }
        else
            {
            YQold = ArrayR064.FACTORY.copy(diagonalConstraints);
            }

        // initial weights, reapplied on every pass
        DenseArray<Double> YQ0 = ArrayR064.FACTORY.copy(YQold);                        
        
        // just do one iteration if qpPenalty==1.0;
        int iterationsToDo = qpPenalty==1.0 ? 1 : qpIterations;
        // With qpPenalty 1 an overshooting point would get factor 1, so the weights could never
        // change and a single pass gives the same answer.
        for (int i = 0; i < iterationsToDo; i++)
            {
            // On cancellation the current result gets code 5. Before any solve that result is
            // empty, with null coefficients; after a solve it still holds the last solution, which
            // is clipped and returned.
            if(cancellationToken.isCancelled()) 
                {
                residualResult.setErrorCode(5);                
                break;
                }

            Log.log(logEnabled, "doing iteration "+i);
                        
            // rescale profile            
            for (int j = 0; j < n; j++)
                yApply.set(j,profile.get(j)*YQold.get(j));
            
            // rescale model
            W.fillDiagonal(YQold);
            // The data and the model rows are scaled by the same weight, so each point's residual
            // is multiplied by its weight in the least-squares objective.
            W.multiply(simulationModel, W_A); // A is now our new model
            
            // From the second pass on, previousResult holds the last successful solve before this
            // pass overwrites residualResult.
            if (i>0) previousResult=residualResult; // store last iteration for convergence checks
            
            if(useJniFast)
                {
                residualResult = JniFastMath.solveQp(W_A, yApply, ranges);
                residualResult.setIterations(i);
                }
            else
                {
                residualResult = fitSparseQp(W_A, yApply, ranges);
                residualResult.setIterations(i);
                }
            
            // On the first pass previousResult is still an empty result, so a failure there
            // returns null coefficients with the solver's code.
            if(residualResult.getCoefficients() == null) 
                {
                previousResult.setErrorCode(residualResult.getErrorCode()); // the last good result, if any, carries the failure
                residualResult = previousResult;
                break;
                }
            
            double[] coefficients = residualResult.getCoefficients();
            
            // check for convergence
            if (i>0)
                {
                // Stops when the coefficient norm changes by less than 1e-5 relative or 1e-6
                // absolute, keeping the current solve. Example: norms 2.000000 and 2.000001 differ
                // by 1e-6 absolute and 5e-7 relative, so the loop ends.
                double norm=NumUtil.norm(coefficients);
                double previousNorm = NumUtil.norm(previousResult.getCoefficients());
                if (Math.abs(norm-previousNorm)/previousNorm<0.00001 || Math.abs(norm-previousNorm)<0.000001) 
                    break;
                }
            
            DenseArray coefficientsR064 = ArrayR064.FACTORY.copy(coefficients);
            fittedProfile.reset();
            // The fit is evaluated with the unweighted model so that the overshoot test compares
            // against the original profile.
            simulationModel.multiply(coefficientsR064, fittedProfile);

            for (int j=0;j<n;j++)
                {
                double correction = 1;
                if (fittedProfile.get(j).doubleValue()>profile.get(j)) 
                    correction = qpPenalty;

                // Weights are rebuilt from the initial weights on every pass, so the penalty never
                // compounds. With qpPenalty 10 and an initial weight of 1, a point whose fit
                // exceeds the data gets weight 10 on the next pass, and returns to 1 once it no
                // longer overshoots.
                YQold.set(j,YQ0.get(j)*correction);
                }
            
            if(progressListener != null)
                {
                // Progress reaches 1 only if every pass runs; an early convergence break leaves it
                // lower.
                progressListener.setValue((i+1.0)/iterationsToDo);
                }
            
            }
        
        // clip residuals to have a minimum of zero == no neagtive concentrations allowed!
        double[] coefficients = residualResult.getCoefficients();
        // Clipping changes the result's own coefficient array in place.
        if (coefficients != null)
            for (int i=0;i<residualResult.getCoefficients().length;i++)
                coefficients[i] = Math.max(0,coefficients[i]);
        
        return residualResult;
        }
    
    /** do a plain (non iterative) fit using QP */
    public static FitResult fitSparseQp(SparseStore simulationModel, DenseArray profile, List<Range> constraints)
        {
        Log.log(logEnabled,"model has dimensions " + simulationModel.countRows() + " x " + simulationModel.countColumns());
        Log.log(logEnabled,"response vector has dimensions " + profile.size());

        // Coefficients start null with code 0; below, they stay non-null only when the solver
        // reports a successful state.
        FitResult result = new FitResult(null,0);
        boolean forInterface = false;
        int problemColumns = (int) simulationModel.countColumns();
        if(forInterface) problemColumns = (int) simulationModel.countRows();

        // Implement the constraints
        // stacked as [-I;I] x <= [-lower;upper]

        MatrixR064 leftMatrix = MatrixR064.FACTORY.makeEye(2*problemColumns,problemColumns).
            multiply(-1.0).
            superimpose(problemColumns,0,MatrixR064.FACTORY.makeEye(problemColumns,problemColumns));
        Primitive64Store rightMatrix = Primitive64Store.FACTORY.make(2*problemColumns,1);
        // Example with ranges [0,5] and [0,8]: the rows read -x0 <= 0, -x1 <= 0, x0 <= 5 and x1 <=
        // 8. constraints needs at least one Range per column, in column order.
        for (int i=0;i<problemColumns;i++)
            {
            rightMatrix.set(i,-constraints.get(i).getLower());
            rightMatrix.set(i+problemColumns, constraints.get(i).getUpper());
            }

        // convert our data into ojAlgo form
        Primitive64Store simulationModel_T = Primitive64Store.FACTORY.make(problemColumns,problemColumns);
        // With Q = A^T A and c = A^T y, ojAlgo's convex objective (1/2) x^T Q x - c^T x equals
        // half of the squared residual |Ax - y|^2 minus a constant, so the solver returns the
        // bounded least-squares coefficients.
        simulationModel.transpose().multiply(simulationModel, simulationModel_T); // simulationModel_T = Q
        
        Primitive64Store profile_T = Primitive64Store.FACTORY.make(problemColumns,1);
        simulationModel.transpose().multiply(profile, profile_T); // c = Profile_T

        // solve the QP with ojAlgo
        ConvexSolver solver = ConvexSolver.newBuilder().
            objective(simulationModel_T, profile_T).
            inequalities(leftMatrix,rightMatrix).build();
        try
            {
            long start = System.currentTimeMillis();
            Optimisation.Result res = solver.solve();
            long end = System.currentTimeMillis();
            Log.log(logEnabled,"fitByQPsparse with OJAlgo " + (end-start) + " milliseconds");
          
            // The raw solution is copied out first and cleared again below if the state is not a
            // success.
            double[] ansFP64 = res.toRawCopy1D();

            result.setCoefficients(ansFP64);
            if (!res.getState().isSuccess())
                {
                result.setCoefficients(null);
                // Infeasible bounds give code 1; every other unsuccessful state gives 9.
                result.setErrorCode(res.getState() == Optimisation.State.INFEASIBLE ? 1 : 9);
                }
            
            double[] potMaxs = new double[problemColumns];
            for (int i=0;i<problemColumns;i++) potMaxs[i]=constraints.get(i).getUpper();
            }
        catch (Exception e)
            {
            Log.log(logEnabled,"output from BoundedLinearLeastSquares");
            Log.log(e);
            Log.log(logEnabled,"return code= " + e.toString());
            result.setCoefficients(null);
            // Exceptions are classified by their message text: one naming a matrix that is not
            // positive semi-definite gives code 3, and anything else gives 9.
            if (e.toString().contains("Not positive semi-definite matrix"))
                result.setErrorCode(3);
            else
                result.setErrorCode(9); // unknown error code
            }

        return result;
        }
    }
