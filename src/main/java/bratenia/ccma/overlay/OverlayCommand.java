package bratenia.ccma.overlay;

import bratenia.ccma.core.view.base.selection.Selection;
import bratenia.ccma.core.view.base.selection.Selections;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;

/**
 * A parent class with useful methods for overlay commands
 */
abstract class OverlayCommand extends Task {

    private final OverlayHost host;
    private Object savedState = null;

    public OverlayCommand(final OverlayHost host) {
        super(false, false);
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    /**
     * Return true if stacking is enabled for the overlays
     * @return true if stacking is enabled
     */
    protected boolean hasStack() {
        return host.getController().isStackEnabled();
    }

    /**
     * Inform the view that overlays are changing or have changed.
     * @param changing true if overlays are changing; false if changes are completed
     */
    protected void setChangingOverlays(final boolean changing) {
        // Blocks until the busy flag is set on the UI thread.
        UiThread.runAndWait(() -> {
            host.getLinesLayer().setBusy(changing, "changing-overlays");
        });
    }

    /**
     * Return the OverlayLinesLayer
     * @return the OverlayLinesLayer
     */
    protected OverlayLinesLayer getView() {
        return host.getLinesLayer();
    }

    /**
     * Return the OverlayHost
     * @return the OverlayHost
     */
    protected OverlayHost getHost() {
        return host;
    }

    /**
     * Save the current selection.
     */
    protected void saveState() {
        // runAndWait so the selection is captured before the command goes on to change overlays.
        UiThread.runAndWait(() -> {
            savedState = getView().getSelection().getSelected();
        });
    }

    /**
     * Restore previously saved state.
     */
    protected void restoreState() {
        // With nothing saved there is no selection change and no plot refresh.
        if (savedState != null) {
            // runLater only queues the restore; savedState is cleared once it runs, so a later
            // restore without a new save does nothing.
            UiThread.runLater(() -> {
                final Selection selection = getView().getSelection();
                selection.clear();
                // The selection is cleared and reset before the saved value is selected again in
                // single mode.
                selection.select(Selections.ALL, Selection.Mode.NONE, false);
                selection.select(savedState, Selection.Mode.SINGLE, false);
                savedState = null;
                getHost().getPlot().refresh(true);
            });
        }
    }
}
