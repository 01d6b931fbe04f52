package bratenia.utils.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Operations on sets of index ranges.
 */
public final class Ranges
{
    private Ranges()
    {
    }

    /** The points of the ranges a that are in none of the ranges b, as ranges in the order of a. */
    public static List<IndexSet> subtract(Collection<IndexSet> a, Collection<IndexSet> b)
    {
        List<IndexSet> left = new ArrayList<>(a);
        for (IndexSet cut : b) {
            List<IndexSet> next = new ArrayList<>();
            for (IndexSet r : left) {
                if (r.intersect(cut) == null) {
                    next.add(r);
                    continue;
                }
                if (r.low() < cut.low())
                    next.add(new IndexSet(r.low(), cut.low() - 1));
                if (r.high() > cut.high())
                    next.add(new IndexSet(cut.high() + 1, r.high()));
            }
            left = next;
        }
        return left;
    }
}
