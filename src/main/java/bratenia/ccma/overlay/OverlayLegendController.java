package bratenia.ccma.overlay;

import bratenia.ccma.legend.lines.LegendWidgetBase;
import bratenia.ccma.app.ui.legend.LegendController;
import bratenia.ccma.app.ui.legend.LegendEntryBase;

/**
 * The controller used for overlay legend.
 */
public class OverlayLegendController extends LegendController {

    // ===========================================================
    // Constructors
    /**
     * Constructor
     * @param context - {@link #getWidget()}
     */
    public OverlayLegendController(final OverlayHost context) {
        super(context);
    }

    // ======================================================
    // Override LegendController Base Methods
    /**
     * Access to {@link #getWidget()} cast to the overlay host type.
     * @return the overlay host
     */
    protected OverlayHost getContext() {
        // Valid only while the widget passed to the constructor is an OverlayHost. getWidget below
        // returns this same object.
        return (OverlayHost) super.getWidget();
    }

    @Override
    protected LegendEntryBase createCategoryEntry(final Object key) {
        // The key is compared by identity, so only the OVERLAY_KEY instance itself gets an overlay
        // entry. Any other category key throws IllegalStateException.
        if ( key == OverlayController.OVERLAY_KEY ) {
            return new OverlayLegendEntry(getContext());
        }
        throw new IllegalStateException();
    }

    @Override
    protected LegendWidgetBase getWidget() {
        return getContext();
    }

}
