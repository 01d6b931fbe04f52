package bratenia.ccma.core.model.library;

import bratenia.ccma.common.model.profile.Profile;
import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.PhaseParameter;
import bratenia.ccma.core.model.compound.cluster.ClusterId;

/**
 * A library entry of a compound as lists show it; equal by compound.
 */
public final class CompoundRecord implements Profile
{
    private final String name;
    private final ClusterId clusterId;

    /**
     * The details after the id describe the entry in the library (mode, frequency, formula, phase parameter, comment,
     * date, author, version); lists need only the name and id.
     */
    public CompoundRecord(String name, ClusterId clusterId, ProcessingMode mode, double frequency, String formula, PhaseParameter phase,
        String comment, long date, String author, int version)
    {
        this.name = name;
        this.clusterId = clusterId;
    }

    /** The id lists and compound sets use for a compound. */
    public static Integer idOf(ClusterId clusterId)
    {
        return clusterId.uuid().hashCode();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Integer getId()
    {
        return idOf(clusterId);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompoundRecord && clusterId.equals(((CompoundRecord) o).clusterId);
    }

    @Override
    public int hashCode()
    {
        return clusterId.hashCode();
    }
}
