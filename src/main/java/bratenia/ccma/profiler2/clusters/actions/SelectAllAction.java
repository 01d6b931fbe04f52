/*
 * Replaces the session's selection with the set of all items the compound table currently holds,
 * through restoreSelection, on the UI thread and without an undo entry.
 */
package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

import java.util.HashSet;

/**
 * Selects every compound the table shows.
 */
public final class SelectAllAction extends Task
{
    private final BatchContext context;

    public SelectAllAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        context.getSession().restoreSelection(new HashSet<>(context.getCompoundTable().getItems()));
    }
}
