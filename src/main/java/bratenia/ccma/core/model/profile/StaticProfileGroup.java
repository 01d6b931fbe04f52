/*
 * Holds a fixed, sorted set of cluster ids as a profile group, and both the membership test and
 * the profile read the one copy taken when the group is made.
 */
package bratenia.ccma.core.model.profile;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.groups.ProfileGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A compound set of fixed members.
 */
public class StaticProfileGroup extends ProfileGroup
{
    private final Set<ClusterId> members;

    public StaticProfileGroup(UUID id, String name, Set<ClusterId> members)
    {
        super(id, name, false);
        // The TreeSet copy sorts by the ids' natural order and drops duplicates, and later changes
        // to the caller's set never reach the group.
        this.members = Collections.unmodifiableSet(new TreeSet<>(members));
    }

    @Override
    public boolean contains(ClusterId clusterId)
    {
        return members.contains(clusterId);
    }

    @Override
    public Collection<ClusterId> getProfile()
    {
        return members;
    }
}
