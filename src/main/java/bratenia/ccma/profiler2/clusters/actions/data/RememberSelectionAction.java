/*
 * Stores the session's current compound selection in `RestoreSelectionAction`'s shared field. It
 * runs on the FX thread, is not undoable, and each run replaces what was stored.
 */
package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

/**
 * Remembers the selected compounds, for {@link RestoreSelectionAction}.
 */
public final class RememberSelectionAction extends Task
{
    private final BatchContext context;

    public RememberSelectionAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        RestoreSelectionAction.remember(context.getSession().saveSelection());
    }
}
