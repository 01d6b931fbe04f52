package bratenia.ccma.core.fit.curve.model;

/**
 * A function of the position on a spectrum's axis, in points.
 */
public interface Curve
{
    double evaluate(double x);

    default double valueAt(double x)
    {
        return evaluate(x);
    }
}
