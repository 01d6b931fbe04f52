package bratenia.ccma.core.model.compounds;

import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.library.CompoundRecord;

import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the application's compound sets.
 */
public final class ProfileManager
{
    /** Turns a compound set into the ids of its compounds. */
    public static final class Resolver
    {
        /** @param installed whether only compounds of installed sets count (all do here) */
        public Set<Integer> resolveCompounds(ProfileGroup group, boolean installed)
        {
            Set<Integer> ids = new TreeSet<>();
            group.getProfile().forEach(c -> ids.add(CompoundRecord.idOf(c)));
            return ids;
        }
    }

    private static final ProfileRegistry REGISTRY = new ProfileRegistry();
    private static final Resolver RESOLVER = new Resolver();

    private ProfileManager()
    {
    }

    public static ProfileRegistry getRegistry()
    {
        return REGISTRY;
    }

    public static Resolver getResolver()
    {
        return RESOLVER;
    }
}
