/*
 * Builds a `ClusterModelChange` whose edit sets `Concentration.NONE` for each id it is given. Its
 * undo and redo names come from the clear-concentrations message, and `ClusterModelChange` handles
 * the undo and the choice of ids.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;

/**
 * Forgets the selected compounds' concentrations.
 */
public final class ClearConcentrationsAction extends ClusterModelChange
{
    public ClearConcentrationsAction(BatchContext context)
    {
        super(context, "Undo " + Messages.clearConcentrations$, "Redo " + Messages.clearConcentrations$,
            (m, ids) -> ids.forEach(id -> m.setConcentration(id, Concentration.NONE)));
    }
}
