package bratenia.ccma.core.model.groups;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;

import java.util.Collection;
import java.util.UUID;

/**
 * A named set of compounds to work on; by default the library compounds that {@link #contains} accepts.
 */
public class ProfileGroup
{
    private final UUID id;
    private final String name;
    private final boolean reference;

    /** @param reference whether the set holds the reference compounds of a spectrometer frequency */
    public ProfileGroup(UUID id, String name, boolean reference)
    {
        this.id = id;
        this.name = name;
        this.reference = reference;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean contains(ClusterId clusterId)
    {
        return false;
    }

    /** The compounds of the set. */
    public Collection<ClusterId> getProfile()
    {
        return CompoundLibrary.getInstance().getDefinitions().stream().map(CompoundDefinition::getId).filter(this::contains).toList();
    }

    /** The compound set this group stands for: itself. */
    public ProfileGroup getCompoundSet()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return reference ? name + " (reference)" : name;
    }
}
