package bratenia.ccma.overlay;

/**
 * Listener which responds to changes in overlay ratios.
 */
public interface OverlayRatioListener {

    /**
     * Notify the listener that a ratio has changed.
     * @param overlay the overlay
     * @param ratio the new ratio
     */
    void onRatioChanged(OverlayId overlay, double ratio);
}
