package bratenia.ccma.core.model.library;

import bratenia.ccma.core.model.compounds.ProfileManager;
import bratenia.ccma.core.model.groups.ProfileGroup;

/**
 * Answers for the compound sets the application holds.
 */
public final class GroupChecker
{
    GroupChecker()
    {
    }

    /** Whether the set is one of the application's, not one made up for a choice. */
    public boolean containsGroup(ProfileGroup group)
    {
        return ProfileManager.getRegistry().holds(group);
    }

    public ProfileGroup getGroup(int key)
    {
        return ProfileManager.getRegistry().getGroup(key);
    }
}
