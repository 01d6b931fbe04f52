package bratenia.ccma.core.view.overlay.stack;

import bratenia.ccma.app.graph.overlay.scaling.ScaleChangeListener;
import bratenia.ccma.overlay.OverlayId;
import bratenia.ccma.overlay.OverlayModel;

/**
 * How the overlays stack over the reference spectrum: the baseline each is drawn on, and the listeners to their scale.
 */
public final class StackModel
{
    private final OverlayModel overlays;

    public StackModel(OverlayModel overlays)
    {
        this.overlays = overlays;
    }

    public void addScaleListener(ScaleChangeListener listener)
    {
        overlays.addScaleListener(listener);
    }

    public void removeScaleListener(ScaleChangeListener listener)
    {
        overlays.removeScaleListener(listener);
    }

    /** The baseline the overlay is drawn on: the overlays are not stacked, so it is 0. */
    public double getBaseline(OverlayId id)
    {
        return 0.0;
    }
}
