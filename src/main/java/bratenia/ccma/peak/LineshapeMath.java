package bratenia.ccma.peak;

/**
 * Lorentzian line-shape arithmetic.
 */
public final class LineshapeMath
{
    private LineshapeMath()
    {
    }

    /**
     * The half width at half height of a Lorentzian of the given height and centre that takes the value at the point;
     * NaN or infinite where no such Lorentzian exists.
     */
    public static double halfWidthAt(double height, double center, int point, double valueAtPoint)
    {
        return Math.abs(point - center) * Math.sqrt(valueAtPoint / (height - valueAtPoint));
    }
}
