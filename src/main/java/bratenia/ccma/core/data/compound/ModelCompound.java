package bratenia.ccma.core.data.compound;

import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.utils.range.Range;

/**
 * A compound placed on a spectrum: where its clusters lie and which are excluded.
 */
public interface ModelCompound
{
    /** The range a cluster's peaks cover, in ppm or in points. */
    Range getRange(int cluster, boolean ppm);

    boolean isExcluded(ClusterEntry entry);
}
