package bratenia.ccma.app.graph.overlay.scaling;

import bratenia.ccma.overlay.OverlayId;

/**
 * Told when the scale of the reference spectrum or of an overlay changes.
 */
public interface ScaleChangeListener
{
    void onScaleChanged(double newPrimaryScale);

    void onScaleChanged(OverlayId id, double newScale);
}
