/*
 * Removes a single overlay, or all overlays when no id is given, from the controller's overlay
 * model on the UI thread. While it does so, the lines layer is marked busy and the current
 * selection is saved, then restored afterwards. A static flag makes a command constructed while
 * another removal is running cancel itself instead.
 */
package bratenia.ccma.overlay;

import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;

public final class RemoveOverlayCommand extends OverlayCommand {

    private static boolean removing = false;
    private final OverlayId overlay;
    /**
     * Read when the command is constructed, so it reflects whether a removal was in progress at
     * that moment, not when run is called.
     */
    final boolean alreadyRunning = removing;

    public RemoveOverlayCommand(final OverlayHost host) {
        this(host, null);
    }

    public RemoveOverlayCommand(final OverlayHost host, final OverlayId overlay) {
        super(host);
        this.overlay = overlay;
    }

    @Override
    public void run() {
        super.run();
        if (alreadyRunning) {
            Log.debug("-- Skipping remove overlay (command already running)");
            setCancelled(true);
        } else {
            try {
                removing = true;
                doRemove();
            } finally {
                removing = false;
            }
        }
    }

    private void doRemove() {
        // Must run off the UI thread, because the work below is handed to the UI thread with
        // runAndWait.
        UiThread.check(false);
        final boolean all = overlay == null;
        saveState();
        setChangingOverlays(true);
        try {
            UiThread.runAndWait(() -> {
                final OverlayModel overlays = getHost().getController().getOverlays();
                if (all) {
                    Log.debug("-- Removed " + overlays.size() + " overlays");
                    overlays.removeAll();
                } else if (overlays.contains(overlay)) {
                    Log.debug("-- Removed overlay: " + overlays.getName(overlay));
                    overlays.remove(overlay);
                } else {
                    // The overlay is already gone, so the command cancels. The finally block still
                    // restores the selection and clears the busy state.
                    Log.debug("-- Skipping remove overlay (already removed)");
                    setCancelled(true);
                }
            });
        } finally {
            restoreState();
            setChangingOverlays(false);
        }
    }
}
