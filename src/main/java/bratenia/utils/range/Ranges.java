package bratenia.utils.range;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on lists of index sets.
 */
public final class Ranges
{
    private Ranges()
    {
    }

    /** The indices of the included sets that no excluded set holds, as sorted disjoint sets. */
    public static ArrayList<IndexSet> subtract(List<IndexSet> included, List<IndexSet> excluded)
    {
        ArrayList<IndexSet> result = new ArrayList<>();
        for (IndexSet set : IndexSet.merge(included)) {
            int from = set.low();
            // Each overlapping cut emits the gap before it and moves from past its end. For
            // example, 0..9 minus 3..4 and 7..20 gives 0..2 and 5..6.
            for (IndexSet cut : IndexSet.merge(excluded)) {
                if (cut.high() < from || cut.low() > set.high())
                    continue;
                if (cut.low() > from)
                    result.add(new IndexSet(from, cut.low() - 1));
                from = cut.high() + 1;
            }
            if (from <= set.high())
                result.add(new IndexSet(from, set.high()));
        }
        return result;
    }
}
