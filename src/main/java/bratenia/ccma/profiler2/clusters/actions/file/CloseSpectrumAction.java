/*
 * Empties the session's document. Unless confirm is false, it first asks through
 * SaveAction.confirmDiscard and stops as cancelled when the user backs out or the save fails.
 * Otherwise, inside a "close" operation, it clears the cluster model, the spectrum and the file,
 * and marks the session unmodified.
 */
package bratenia.ccma.profiler2.clusters.actions.file;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.task.Task;

/**
 * Closes the spectrum; the window stays open, empty.
 */
public final class CloseSpectrumAction extends Task
{
    private final BatchContext context;
    private final boolean confirm;

    /** @param confirm whether to offer to save unsaved changes first */
    public CloseSpectrumAction(BatchContext context, boolean confirm)
    {
        super(true, false);
        this.context = context;
        this.confirm = confirm;
    }

    @Override
    public void run()
    {
        super.run();
        // With confirm false, unsaved changes are dropped without a question.
        if (confirm && !SaveAction.confirmDiscard(context)) {
            setCancelled(true);
            return;
        }
        ProfileSession session = context.getSession();
        session.beginOperation("close");
        session.setClusterModel(null);
        session.setSpectrum(null, null);
        session.setFile(null);
        session.setModified(false);
        session.endOperation("close");
    }
}
