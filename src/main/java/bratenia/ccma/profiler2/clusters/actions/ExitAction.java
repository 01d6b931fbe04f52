/*
 * Runs a CloseSpectrumAction synchronously and hides the owner window only if that close was not
 * cancelled. A cancelled close also cancels this task, so the window stays open.
 */
package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.clusters.actions.file.CloseSpectrumAction;
import bratenia.utils.task.Task;

/**
 * Closes the spectrum (offering to save it) and then the Profiler's window.
 */
public final class ExitAction extends Task
{
    private final BatchContext context;

    public ExitAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        CloseSpectrumAction close = new CloseSpectrumAction(context, true);
        close.run();
        if (close.isCancelled())
            setCancelled(true);
        else
            context.getOwnerWindow().hide();
    }
}
