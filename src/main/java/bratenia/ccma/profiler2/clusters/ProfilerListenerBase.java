package bratenia.ccma.profiler2.clusters;

import bratenia.ccma.core.model.compound.cluster.ClusterId;

/**
 * Told of changes to a profiling session's clusters and selection.
 */
public interface ProfilerListenerBase
{
    /** The profile, the spectrum or the session's state changed. */
    void clustersChanged();

    void selectionChanged();

    /** @param singleClusterChange whether only this cluster changed */
    void clusterChanged(ClusterId id, boolean singleClusterChange);
}
