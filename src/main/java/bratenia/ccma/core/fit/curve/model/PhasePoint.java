package bratenia.ccma.core.fit.curve.model;

/**
 * One Lorentzian peak on a spectrum's axis: its area (the sum of its points), centre and full width at half height,
 * both in points.
 */
public final class PhasePoint
{
    public final double amplitude;
    public final double center;
    public final double width;

    private PhasePoint(double amplitude, double center, double width)
    {
        this.amplitude = amplitude;
        this.center = center;
        this.width = width;
    }

    public static PhasePoint of(double amplitude, double center, double width)
    {
        return new PhasePoint(amplitude, center, width);
    }

    /** The peak's value at a position. */
    public double valueAt(double x)
    {
        double hw = width / 2, d = x - center;
        return amplitude * hw / Math.PI / (d * d + hw * hw);
    }
}
