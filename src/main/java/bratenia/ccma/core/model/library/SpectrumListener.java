package bratenia.ccma.core.model.library;

import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.PhaseParameter;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.groups.ProfileGroup;

/**
 * The library's manifest: the compounds of a set and the library record of each.
 */
public final class SpectrumListener
{
    SpectrumListener()
    {
    }

    /** @param all whether to list compounds the library lacks too (they are listed) */
    public Iterable<ClusterId> getClusters(ProfileGroup group, boolean all)
    {
        return group.getProfile();
    }

    /** The record of a library compound, or null. */
    public CompoundRecord getRecord(ClusterId id)
    {
        CompoundDefinition d = CompoundLibrary.getInstance().find(id);
        return d == null ? null : new CompoundRecord(d.getName(), d.getId(), ProcessingMode.PEAK_BASED, 0, "", PhaseParameter.DEFAULT, d.getComment(), 0L, "", 0);
    }
}
