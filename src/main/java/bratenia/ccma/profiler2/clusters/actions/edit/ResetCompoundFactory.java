/*
 * `create` returns one undoable `ClusterModelChange` that does in one step what the separate edits
 * do. It sets cluster phases to zero and concentration to `NONE`, and turns starred, pinned,
 * hidden and modified off with the custom colour removed.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.utils.command.Command;

/**
 * Puts the selected compounds back as they were added: no concentration, no cluster moves, no flags.
 */
public final class ResetCompoundFactory
{
    private ResetCompoundFactory()
    {
    }

    public static Command create(BatchContext context)
    {
        String name = Messages.resetCompoundActionName$;
        return new ClusterModelChange(context, "Undo " + name, "Redo " + name, (m, ids) -> {
            // Phases are cleared through the shared helper, so a reset moves clusters exactly as
            // Clear Transforms does. The loop then clears each id's concentration and state.
            ClearTransformsAction.clear(m, ids);
            for (var id : ids) {
                m.setConcentration(id, Concentration.NONE);
                ClusterModel.State s = m.getState(id);
                s.setStarred(false);
                s.setPinned(false);
                s.setHidden(false);
                // Unlike the separate edits, the reset also clears the modified mark.
                s.setModified(false);
                s.setCustomColor(null);
            }
        });
    }
}
