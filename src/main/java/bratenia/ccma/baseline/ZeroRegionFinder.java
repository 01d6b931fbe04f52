package bratenia.ccma.baseline;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.IndexSet;

/**
 * Finds the widest run of signal points of a spectrum, which a baseline fit gives no weight.
 */
public final class ZeroRegionFinder
{
    private final IndexSet zeroIndices;

    private ZeroRegionFinder(IndexSet zeroIndices)
    {
        this.zeroIndices = zeroIndices;
    }

    /** @param includeDeleted whether region deletions count as signal */
    public static ZeroRegionFinder find(Spectrum spectrum, boolean includeDeleted)
    {
        boolean[] flags = ZeroFlagger.computeFlags(spectrum, includeDeleted, false);
        int bestFrom = 0, bestTo = -1;
        for (int i = 0; i < flags.length; i++) {
            int from = i;
            while (i < flags.length && flags[i])
                i++;
            if (i - from > bestTo - bestFrom + 1) {
                bestFrom = from;
                bestTo = i - 1;
            }
        }
        return new ZeroRegionFinder(bestTo < 0 ? new IndexSet(0, 0) : new IndexSet(bestFrom, bestTo));
    }

    /** The points of the widest signal run; the first point alone when the spectrum has no signal. */
    public IndexSet getZeroIndices()
    {
        return zeroIndices;
    }
}
