package bratenia.ccma.core.model.compound;

/**
 * Access to the peaks of each cluster.
 */
public interface ClusterPeak
{
    int getPeakCount(int cluster);
}
