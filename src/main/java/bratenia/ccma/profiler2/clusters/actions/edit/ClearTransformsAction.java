/*
 * For each given compound, sets to `ZERO` the phase of every cluster entry it has peak fits for.
 * The static `clear` is shared with `ResetCompoundFactory`, and the constructor wraps it in an
 * undoable `ClusterModelChange`.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;

/**
 * Moves the selected compounds' clusters back to their library positions.
 */
public final class ClearTransformsAction extends ClusterModelChange
{
    public ClearTransformsAction(BatchContext context)
    {
        super(context, "Undo " + Messages.clearTransforms$, "Redo " + Messages.clearTransforms$, (m, ids) -> clear(m, ids));
    }

    /** Moves the compounds' clusters back. */
    public static void clear(bratenia.ccma.core.model.fit.ClusterModel m, java.util.Set<bratenia.ccma.core.model.compound.cluster.ClusterId> ids)
    {
        // Only entries that are keys of `getPeakFits(id)` are reset, so a compound without peak
        // fits is left as it was.
        for (var id : ids)
            m.getPeakFits(id).keySet().forEach(e -> m.setPhase(e, ParameterValue.ZERO));
    }
}
