package bratenia.ccma.core.model.compounds;

import java.util.Set;

/**
 * The keys of the named compound sets.
 */
public final class ProfileSets
{
    private ProfileSets()
    {
    }

    /** @param sorted whether in key order (they always are) */
    public static Set<Integer> getKeys(boolean sorted)
    {
        return ProfileManager.getRegistry().getCompoundSetKeys();
    }
}
