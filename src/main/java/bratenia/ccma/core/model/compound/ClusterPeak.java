package bratenia.ccma.core.model.compound;

import bratenia.utils.expression.Expression;

/**
 * Access to the peaks of each cluster.
 */
public interface ClusterPeak
{
    int getPeakCount(int cluster);

    /** The formula of a peak's position (ppm); it may depend on the variable {@code ph}. */
    Expression getPeak(int cluster, int peak);
}
