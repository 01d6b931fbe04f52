/*
 * Keeps the chosen cluster ids as a private copy in first-seen order, without duplicates, and
 * hands them out for iteration.
 */
package bratenia.ccma.core.model.selection;

import bratenia.ccma.core.model.compound.cluster.ClusterId;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of chosen compounds.
 */
public final class CompoundSelection implements Iterable<ClusterId>
{
    private final Set<ClusterId> ids;

    public CompoundSelection(Collection<ClusterId> ids)
    {
        // LinkedHashSet keeps the caller's order, so ids given as a, b, a iterate as a, b.
        this.ids = new LinkedHashSet<>(ids);
    }

    @Override
    public Iterator<ClusterId> iterator()
    {
        return ids.iterator();
    }
}
