package bratenia.ccma.core.units;

/**
 * A pH with its error, as a spectrum holds them.
 */
public final class PhReading
{
    /**
     * Immutable: both values are set once, in the constructor.
     */
    private final PhaseParameter ph;
    private final double error;

    public PhReading(PhaseParameter ph, double error)
    {
        this.ph = ph;
        this.error = error;
    }

    /** The pH. */
    public PhaseParameter getPh()
    {
        return ph;
    }

    /** The pH error. */
    public double getError()
    {
        return error;
    }
}
