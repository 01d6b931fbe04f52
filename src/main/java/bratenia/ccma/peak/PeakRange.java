package bratenia.ccma.peak;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.utils.range.Range;

/**
 * The positions a compound's cluster may take.
 */
public final class PeakRange
{
    private PeakRange()
    {
    }

    /** The cluster's window of positions, in ppm. */
    public static Range getRange(Compound compound, int cluster)
    {
        Compound.TransformWindow w = compound.getTransformWindow(cluster);
        return new Range(w.low(), w.high());
    }

    /** Whether the cluster's position follows the pH. */
    public static boolean hasPhInfo(Compound compound, int cluster)
    {
        return compound.isPhDependent(cluster);
    }
}
