package bratenia.ccma.core.fit.curve.model;

/**
 * Renders a set of Lorentzian peaks into point arrays.
 */
public final class BaselineFitter
{
    private final PhasePoint[] peaks;

    public BaselineFitter(PhasePoint[] peaks)
    {
        this.peaks = peaks.clone();
    }

    /** Adds the peaks into {@code out[0]}, or subtracts them. */
    public void render(boolean subtract, double[][] out)
    {
        double[] target = out[0];
        double sign = subtract ? -1 : 1;
        for (PhasePoint p : peaks)
            for (int i = 0; i < target.length; i++)
                target[i] += sign * p.valueAt(i);
    }

    /** The sum of the peaks at a position. */
    public double valueAt(double x)
    {
        double sum = 0;
        for (PhasePoint p : peaks)
            sum += p.valueAt(x);
        return sum;
    }
}
