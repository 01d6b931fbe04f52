/*
 * Turns changes to the overlay set and to overlay scaling into state-change notifications for this
 * updater. The constructor registers an overlay-model listener and a stack scale listener, keeping
 * both in fields so that dispose can remove those same instances. Every callback makes the same
 * notifyStateChange(false) call, whichever overlay or scale changed.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.app.graph.core.state.UpdaterBase;
import bratenia.ccma.app.graph.overlay.scaling.ScaleChangeListener;

import java.nio.file.Path;

/**
 * Updater for OverlayState.
 */
public class OverlayStateUpdater extends UpdaterBase {

    // ======================================================
    // Members
    /**
     * Listen for overlay changes.
     */
    private OverlayListener overlayListener;

    /**
     * Listen to scaling slider changes.
     */
    private ScaleChangeListener sliderListener;

    // ======================================================
    // Constructor
    /**
     * Constructor.
     * @param context {@link #getController()}
     */
    public OverlayStateUpdater(final OverlayHost context) {
        super(context);
        // registerListeners reads getController(), so it runs only after the base constructor has
        // taken the context.
        registerListeners();
    }

    // ======================================================
    // UpdaterBase Overrides
    @Override
    public void dispose() {
        // Listeners are detached first, so the model and stack stop calling back into this updater
        // during and after base disposal.
        unregisterListeners();
        super.dispose();
    }

    // ======================================================
    // Listener Methods
    /**
     * Register listeners on the {@link #getController()}.
     */
    private void registerListeners() {

        // The cast requires the host's controller to be an OverlayController; any other type
        // throws ClassCastException during construction.
        final OverlayController controller = (OverlayController) getController();

        // Listen to the overlay model
        this.overlayListener = new OverlayListenerAdapter() {

            @Override
            public void overlayAdded(final OverlayId id, final String name, final Spectrum spectrum, final Path path) {
                notifyStateChange(false);
            }

            @Override
            public void overlayRemoved(final OverlayId id) {
                notifyStateChange(false);
            }

        };
        controller.getOverlays().addListener(this.overlayListener);

        // Listen to the scaling sliders
        this.sliderListener = new ScaleChangeListener() {

            @Override
            public void onScaleChanged(final double newPrimaryScale) {
                // The primary scale counts as a state change too, even with no overlay id
                // involved.
                notifyStateChange(false);
            }

            @Override
            public void onScaleChanged(final OverlayId id, final double newScale) {
                // The id and new scale are ignored; any overlay's scale change gives the same
                // notification.
                notifyStateChange(false);
            }

        };
        controller.getStack().addScaleListener(this.sliderListener);

    }

    /**
     * Unregister the listeners on the {@link #getController()}.
     */
    private void unregisterListeners() {

        final OverlayController controller = (OverlayController) getController();

        // Unregister the listeners
        controller.getOverlays().removeListener(this.overlayListener);

        controller.getStack().removeScaleListener(this.sliderListener);

    }

}
