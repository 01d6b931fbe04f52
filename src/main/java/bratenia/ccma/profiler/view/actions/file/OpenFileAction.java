package bratenia.ccma.profiler.view.actions.file;

import bratenia.ccma.application.document.options.ProfilerOpenOptions;
import bratenia.ccma.application.tools.files.FileOpener;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

import java.util.Set;

/**
 * Opens a file in the Profiler as the options say, e.g. again after its path changed, keeping the compound selection
 * if asked; the zoom and the overlays stay as they are.
 */
public final class OpenFileAction extends Task
{
    private final BatchContext context;
    private final ProfilerOpenOptions options;

    public OpenFileAction(BatchContext context, ProfilerOpenOptions options)
    {
        super(true, false);
        this.context = context;
        this.options = options;
    }

    @Override
    public void run()
    {
        super.run();
        Set<ClusterId> selection = context.getSession().saveSelection();
        if (!new FileOpener().open(context, options.getFile()))
            setCancelled(true);
        else if (options.isSet("preserve.comp.selection"))
            context.getSession().restoreSelection(selection);
    }
}
