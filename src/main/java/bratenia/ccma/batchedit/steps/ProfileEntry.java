/*
 * Wraps a Profile so it can be shown by name in a list and sorted. Equality and hash code come
 * from the wrapped profile. Ordering uses a locale-aware comparison of names, with ties broken by
 * profile ID.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.common.model.profile.Profile;
import bratenia.ccma.common.ui.layout.DisplayItem;

import com.google.common.base.Preconditions;

import java.text.Collator;

final class ProfileEntry implements DisplayItem, Comparable<ProfileEntry> 
{
    private final Profile profile;

    /**
     * Constructor
     *
     * @param profile
     */
    public ProfileEntry(Profile profile)
    {
        // A null profile is rejected here, so every method can dereference it.
        Preconditions.checkNotNull(profile);
        this.profile = profile;
    }

    Profile getProfile()
    {
        return profile;
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName()
    {
        return profile.getName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;

        // An object that is not a ProfileEntry is never equal, including null.
        if (obj instanceof ProfileEntry) {
            ProfileEntry refProfile = (ProfileEntry) obj;

            equals = profile.equals(refProfile.profile);
        }

        return equals;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Matches equals by delegating to the same wrapped profile.
        return profile.hashCode();
    }
    /**
     * sort alphabetically then by ID
     * 
     * @param another
     * @return 
     */
    
    public int compareEntries(ProfileEntry another) {
        int ret;
        // Uses the default-locale Collator, so names are ordered by language rules rather than raw
        // character codes.
        Collator collator = Collator.getInstance();
        ret = collator.compare(this.profile.getName(), another.profile.getName());
        if (ret!=0) return ret;
        // Ties on name fall back to ID, e.g. two profiles both named "Serum" are ordered by their
        // IDs.
        return this.profile.getId().compareTo(another.profile.getId());
        
        
    }
     @Override
     public int compareTo( ProfileEntry another)
     {
         return this.compareEntries(another);
     }
    

}
