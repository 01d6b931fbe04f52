/*
 * Keeps one application-wide selection in a static field and hands it to the session when run, on
 * the FX thread and not undoable. `remember` stores a copy and `reset` empties it. Restoring
 * before any `remember` passes an empty set.
 */
package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

import java.util.Set;

/**
 * Selects the compounds remembered last.
 */
public final class RestoreSelectionAction extends Task
{
    private static Set<ClusterId> remembered = Set.of();

    private final BatchContext context;

    public RestoreSelectionAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        context.getSession().restoreSelection(remembered);
    }

    /** Forgets the remembered selection. */
    public static void reset()
    {
        remembered = Set.of();
    }

    static void remember(Set<ClusterId> selection)
    {
        // `Set.copyOf` keeps later changes to the caller's set out of the stored selection, and it
        // throws on a null element.
        remembered = Set.copyOf(selection);
    }

    public static Set<ClusterId> getRememberedSelection()
    {
        return remembered;
    }
}
