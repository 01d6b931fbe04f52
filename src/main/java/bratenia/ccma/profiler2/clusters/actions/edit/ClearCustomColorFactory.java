/*
 * A factory that cannot be instantiated. `create` returns a `ClusterModelChange` that sets each
 * given compound's custom colour to null, with undo and redo names taken from the clear-colour
 * message.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.utils.command.Command;

/**
 * Gives the selected compounds their palette colour back.
 */
public final class ClearCustomColorFactory
{
    private ClearCustomColorFactory()
    {
    }

    public static Command create(BatchContext context)
    {
        String name = Messages.adjustColorsClearActionName$;
        return new ClusterModelChange(context, "Undo " + name, "Redo " + name, (m, ids) -> ids.forEach(id -> m.getState(id).setCustomColor(null)));
    }
}
