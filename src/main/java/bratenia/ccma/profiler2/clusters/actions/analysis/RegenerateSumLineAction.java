package bratenia.ccma.profiler2.clusters.actions.analysis;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.task.Task;

/**
 * Regenerates the sum line: the compounds are placed on the spectrum anew and the views redraw their lines.
 */
public final class RegenerateSumLineAction extends Task
{
    private final BatchContext context;

    public RegenerateSumLineAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        context.getSession().clustersChanged();
        int n = context.spectrumFit().compounds().size();
        context.getStatusBar().showMessage(Messages.printf(Messages.pluralize(Messages.sumLineRegeneratedText$, n != 1), n));
    }
}
