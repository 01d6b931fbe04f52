package bratenia.ccma.profiler2.clusters;

import bratenia.ccma.core.model.compound.cluster.ClusterId;

/**
 * A {@link ProfilerListenerBase} that ignores every event; subclasses override the ones they need.
 */
public class ProfilerListener implements ProfilerListenerBase
{
    @Override
    public void clustersChanged()
    {
    }

    @Override
    public void selectionChanged()
    {
    }

    @Override
    public void clusterChanged(ClusterId id, boolean singleClusterChange)
    {
    }
}
