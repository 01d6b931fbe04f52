package bratenia.ccma.core.util;

import bratenia.utils.FeatureFlags;

/**
 * The peak options of a document: whether the experimental peak-based processing is on.
 */
public final class PeakOptions
{
    public static boolean enabled()
    {
        return FeatureFlags.isExperimental();
    }
}
