/*
 * Opens a file the user chooses. SaveAction.confirmDiscard runs first, so a cancelled or failed
 * save keeps the current document and ends the task as cancelled. Then a chooser, limited to and
 * preset on the CNX filter, asks for a path, and the path and context are handed to the FileOpener
 * given at construction.
 */
package bratenia.ccma.profiler2.clusters.actions.file;

import bratenia.ccma.application.tools.files.FileOpener;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

import java.nio.file.Path;

/**
 * Opens a .cnx file, after offering to save the unsaved changes of the open one.
 */
public final class OpenAction extends Task
{
    private final BatchContext context;
    private final FileOpener opener;

    public OpenAction(BatchContext context, FileOpener opener)
    {
        super(true, false);
        this.context = context;
        this.opener = opener;
    }

    @Override
    public void run()
    {
        super.run();
        if (!SaveAction.confirmDiscard(context)) {
            setCancelled(true);
            return;
        }
        FileChooserSpec spec = new FileChooserSpec(context.getChooserSettings());
        spec.setTitle("Open");
        spec.getFilters().add(FileChooserSpec.CNX_FILTER);
        spec.setSelectedFilter(FileChooserSpec.CNX_FILTER);
        Path path = spec.showOpen(context.getOwnerWindow());
        // A null path is taken as a dismissed chooser; that case and a false result from the
        // opener both mark the task cancelled.
        if (path == null || !opener.open(context, path))
            setCancelled(true);
    }
}
