/*
 * Identifies one site by its cluster number and its site number, acting as a value key: two
 * instances are equal when both numbers match.
 */
package bratenia.ccma.core.data.compound.cluster;

/**
 * One peak (site) of one cluster of a compound.
 */
public final class SiteIndex
{
    private final int cluster;
    private final int site;

    public SiteIndex(int cluster, int site)
    {
        this.cluster = cluster;
        this.site = site;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof SiteIndex && cluster == ((SiteIndex) o).cluster && site == ((SiteIndex) o).site;
    }

    @Override
    public int hashCode()
    {
        // Mixes the two numbers so that swapped pairs differ; for example, (1,2) hashes to 33 and
        // (2,1) hashes to 63.
        return cluster * 31 + site;
    }
}
