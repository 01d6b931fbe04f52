/*
 * Builds an undoable ClusterModelChange whose edit works on the ids it is given. It resets to
 * Concentration.NONE only the concentrations the model reports as fitted, so unfitted compounds
 * keep theirs, then hands the same model and ids to ClearTransformsAction.clear. The menu entries
 * are the message name prefixed with "Undo " and "Redo ".
 */
package bratenia.ccma.profiler2.clusters.actions.fitting;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.ccma.profiler2.clusters.actions.edit.ClearTransformsAction;
import bratenia.utils.command.Command;

/**
 * Removes the fit of the selected compounds: their fitted concentrations and their cluster moves.
 */
public final class ClearFitFactory
{
    private ClearFitFactory()
    {
    }

    public static Command create(BatchContext context)
    {
        String name = Messages.clearFitClearSelectedActionName$;
        return new ClusterModelChange(context, "Undo " + name, "Redo " + name, (m, ids) -> {
            ids.stream().filter(m::isFitted).forEach(id -> m.setConcentration(id, Concentration.NONE));
            ClearTransformsAction.clear(m, ids);
        });
    }
}
