package bratenia.ccma.core.model.compounds;

import bratenia.ccma.core.model.groups.ProfileGroup;

/**
 * Told when a compound set of the {@link ProfileRegistry} is added or changed.
 */
public interface ProfileListener
{
    void groupChanged(ProfileGroup group, String name);
}
