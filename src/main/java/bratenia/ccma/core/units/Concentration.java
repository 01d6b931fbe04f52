package bratenia.ccma.core.units;

import bratenia.utils.range.Range;

/**
 * An immutable concentration in mmol/L; {@link #NONE} stands for "not known".
 */
public final class Concentration
{
    public static final Concentration NONE = new Concentration(Double.NaN, false);
    public static final Concentration ZERO = new Concentration(0, false);
    /** The concentrations a user may enter. */
    public static final Range LIMITS = new Range(0, 1.0e6);

    private final double value;
    private final boolean fitted;

    private Concentration(double value, boolean fitted)
    {
        this.value = value;
        this.fitted = fitted;
    }

    public static Concentration of(double value)
    {
        return of(value, false);
    }

    /** @param fitted whether the value comes from a fit */
    public static Concentration of(double value, boolean fitted)
    {
        return Double.isNaN(value) ? NONE : new Concentration(value, fitted);
    }

    public double value()
    {
        return value;
    }

    public boolean isFitted()
    {
        return fitted;
    }

    public boolean isUnset()
    {
        return Double.isNaN(value);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Concentration && Double.compare(value, ((Concentration) o).value) == 0 && fitted == ((Concentration) o).fitted;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value) * 31 + (fitted ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return isUnset() ? "-" : String.valueOf(value);
    }

    /** The same value: concentrations are immutable. */
    public static Concentration copyOf(Concentration c)
    {
        return c;
    }

    /** A concentration stands for one compound alone: it is never paired with another's. */
    public boolean isPaired()
    {
        return false;
    }

    /** A concentration is a single value, never composed of parts. */
    public boolean isComposite()
    {
        return false;
    }
}
