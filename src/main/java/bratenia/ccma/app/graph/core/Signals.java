package bratenia.ccma.app.graph.core;

/**
 * The signals a plot's controller sends its listeners.
 */
public final class Signals
{
    /** What changed. */
    public enum Kind
    {
        /** The reference spectrum. */
        SPECTRUM
    }

    private Signals()
    {
    }
}
