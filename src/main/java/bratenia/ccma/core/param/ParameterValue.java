package bratenia.ccma.core.param;

import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * A cluster's position offset in ppm, as a profile stores it.
 */
public final class ParameterValue
{
    public static final ParameterValue ZERO = new ParameterValue(0, false);

    private final double value;
    private final boolean fixed;

    private ParameterValue(double value, boolean fixed)
    {
        this.value = value;
        this.fixed = fixed;
    }

    public static ParameterValue valueOf(double ppm)
    {
        return new ParameterValue(ppm, false);
    }

    /** @param fixed whether the offset is held fixed */
    public static ParameterValue of(double ppm, boolean fixed)
    {
        return new ParameterValue(ppm, fixed);
    }

    /** The offset of a shift by the given points on the spectrum's axis. */
    public static ParameterValue fromPoints(double pts, Spectrum spectrum, boolean fixed)
    {
        return new ParameterValue(-pts / spectrum.getScale(), fixed);
    }

    public double value()
    {
        return value;
    }

    public boolean fixed()
    {
        return fixed;
    }

    /** The offset in points on the spectrum's axis. */
    public double valueIn(Spectrum spectrum)
    {
        return -value * spectrum.getScale();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ParameterValue && Double.compare(value, ((ParameterValue) o).value) == 0 && fixed == ((ParameterValue) o).fixed;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value) * 31 + (fixed ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
