/*
 * Holds one immutable pH value; equality and hashing follow Double.compare, so NaN equals NaN and
 * 0.0 differs from -0.0.
 */
package bratenia.ccma.core.units;

/**
 * The pH of a sample.
 */
public final class PhaseParameter
{
    private final double value;

    public PhaseParameter(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        // Double.compare keeps equals consistent with Double.hashCode.
        return o instanceof PhaseParameter && Double.compare(value, ((PhaseParameter) o).value) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
