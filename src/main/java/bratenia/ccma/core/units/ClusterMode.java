package bratenia.ccma.core.units;

/**
 * How a cluster of a compound takes part in fits: by default, or excluded.
 */
public enum ClusterMode
{
    DEFAULT, EXCLUDED;

    /** The mode, or {@link #DEFAULT} when {@code reset}. */
    public static ClusterMode copyOf(ClusterMode mode, boolean reset)
    {
        return reset ? DEFAULT : mode;
    }
}
