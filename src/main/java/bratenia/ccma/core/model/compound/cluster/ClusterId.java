package bratenia.ccma.core.model.compound.cluster;

import java.util.UUID;

/**
 * The identity of a compound (a set of clusters) in the library and in profiles; equal by UUID.
 */
public final class ClusterId implements Comparable<ClusterId>
{
    private final UUID uuid;
    private final long version;
    private final String name;

    public ClusterId(UUID uuid, long version, String name)
    {
        this.uuid = uuid;
        this.version = version;
        this.name = name;
    }

    public UUID uuid()
    {
        return uuid;
    }

    public long getVersion()
    {
        return version;
    }

    /** The name, the very instance the id was made with. */
    public String getName()
    {
        return name;
    }

    @Override
    public int compareTo(ClusterId o)
    {
        int c = name.compareToIgnoreCase(o.name);
        return c != 0 ? c : uuid.compareTo(o.uuid);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ClusterId && uuid.equals(((ClusterId) o).uuid);
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
