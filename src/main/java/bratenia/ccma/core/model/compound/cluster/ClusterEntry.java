/*
 * Identifies one cluster of a compound by pairing the compound's ClusterId with the cluster's
 * index. Entries serve as sorted map keys: they order by the compound and then by index, and are
 * equal when both parts are equal.
 */
package bratenia.ccma.core.model.compound.cluster;

/**
 * One cluster of a compound: the compound's id and the cluster's index.
 */
public final class ClusterEntry implements Comparable<ClusterEntry>
{
    private final ClusterId clusterId;
    private final int index;

    public ClusterEntry(ClusterId clusterId, int index)
    {
        this.clusterId = clusterId;
        this.index = index;
    }

    public ClusterId getClusterId()
    {
        return clusterId;
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    public int compareTo(ClusterEntry o)
    {
        // ClusterId orders by name ignoring case, then by UUID, so all entries of one compound
        // sort together by ascending index, e.g. X#0, X#1, then the next compound's entries.
        int c = clusterId.compareTo(o.clusterId);
        return c != 0 ? c : Integer.compare(index, o.index);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ClusterEntry && clusterId.equals(((ClusterEntry) o).clusterId) && index == ((ClusterEntry) o).index;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two parts that equals compares, so equal entries hash alike.
        return clusterId.hashCode() * 31 + index;
    }

    @Override
    public String toString()
    {
        return clusterId + "#" + index;
    }
}
