/*
 * Holds one solver outcome: the coefficients, an error code and the pass index that produced it.
 * The fitting code marks a failed solve with null coefficients, and the code then indexes
 * QpSolver.errorMessages.
 */
package bratenia.ccma.concentration.fitting;

public class FitResult
    {
    double[] coefficients;
    /**
     * Boxed, but both constructors and the setter give it a value before getErrorCode unboxes it.
     */
    Integer errorCode;
    int iterations;

    public FitResult()
        {
        coefficients = null;
        errorCode = 0;
        iterations = 0;
        }
    
    public FitResult(double[] coefficients, int errorCode)
        {
        this.coefficients = coefficients;
        this.errorCode = errorCode;
        this.iterations = 0;
        }

    public double[] getCoefficients()
        {
        return coefficients;
        }

    public void setCoefficients(double[] coefficients)
        {
        this.coefficients = coefficients;
        }

    public int getErrorCode()
        {
        return errorCode;
        }

    public void setErrorCode(int errorCode)
        {
        this.errorCode = errorCode;
        }

    public int getIterations()
        {
        return iterations;
        }

    public void setIterations(int iterations)
        {
        this.iterations = iterations;
        }

    }
