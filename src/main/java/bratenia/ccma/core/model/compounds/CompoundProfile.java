/*
 * A fixed compound set that the user picks by name; it keeps the id, name and members given to
 * StaticProfileGroup.
 */
package bratenia.ccma.core.model.compounds;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.profile.StaticProfileGroup;

import java.util.Set;
import java.util.UUID;

/**
 * A compound set the user can choose by name.
 */
public class CompoundProfile extends StaticProfileGroup
{
    public CompoundProfile(UUID id, String name, Set<ClusterId> members)
    {
        super(id, name, members);
    }

    @Override
    public String toString()
    {
        // Prints only the bare name in choice lists.
        return getName();
    }
}
