/*
 * `pin` and `unpin` both go through one private builder. It returns a `ClusterModelChange` that
 * sets every given compound's pinned flag to a fixed value, so a compound already in that state
 * stays as it is. Only the flag value and the menu name differ between the two.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.utils.command.Command;

/**
 * Pins and unpins the selected compounds.
 */
public final class PinActionFactory
{
    private PinActionFactory()
    {
    }

    public static Command pin(BatchContext context)
    {
        return pin(context, true, Messages.adjustPinsAddPinActionName$);
    }

    public static Command unpin(BatchContext context)
    {
        return pin(context, false, Messages.adjustPinsUnpinActionName$);
    }

    /**
     * The lambda captures `on`, so each command always writes the same value, whatever the flag
     * was before.
     */
    private static Command pin(BatchContext context, boolean on, String name)
    {
        return new ClusterModelChange(context, "Undo " + name, "Redo " + name, (m, ids) -> ids.forEach(id -> m.getState(id).setPinned(on)));
    }
}
