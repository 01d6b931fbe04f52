/*
 * Shows a FilterCompoundsDialog, turns its range result into a query string and sets that query as
 * the compound view's dataset. Cancelling the dialog cancels the task and leaves the view
 * unchanged.
 */
package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.common.ui.data.Dataset;
import bratenia.ccma.h.dialogs.FilterCompoundsDialog;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.range.Range;
import bratenia.utils.task.Task;

/**
 * Asks for a ppm value or range and shows only the compounds with a cluster there.
 */
public final class FilterCompoundAction extends Task
{
    private final BatchContext context;

    public FilterCompoundAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        FilterCompoundsDialog dialog = new FilterCompoundsDialog(context);
        dialog.showAndWait();
        if (dialog.isCancelled()) {
            setCancelled(true);
            return;
        }
        Range r = (Range) dialog.getResult();
        // A zero-width range gives a single-value query, for example "@ 3.5"; bounds 3.5 and 4.0
        // give "@ 3.5 .. 4.0".
        String query = r.width() == 0 ? "@ " + r.getLower() : "@ " + r.getLower() + " .. " + r.getUpper();
        context.getCompoundView().setDataset(new Dataset(query));
    }
}
