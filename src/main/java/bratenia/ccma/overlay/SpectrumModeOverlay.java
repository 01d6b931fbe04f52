package bratenia.ccma.overlay;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.app.graph.core.regions.SpectrumLineBase;

/**
 * Abstract base class for overlay classes that allow their associated parts
 * to have the whole spectrum if there is only one overlay present (spectrum mode).
 * This class is factored out for collecting specializations for that mode.
 */
public abstract class SpectrumModeOverlay extends SpectrumLineBase {

    // ======================================================
    // Member
    /**
     * Flag indicating if the spectrum mode is on.
     */
    private boolean spectrumMode = false;

    // ==========================================================
    // Constructors

    /**
     * Constructor.
     * @param context - {@link #getController()}
     */
    protected SpectrumModeOverlay(final OverlayHost context) {
        super(context);
    }

    // ==========================================================
    // SpectrumModeOverlay Methods

    /**
     * Access to the spectrum mode property.
     *
     * @param mode - True if this line should use the entire
     *   spectrum as its data source
     */
    public void setSpectrumMode(final boolean mode) {
        // Refreshes only on an actual change, so repeated calls with the same mode cost nothing.
        if (mode != this.spectrumMode) {
            this.spectrumMode = mode;
            refresh();
        }
    }

    // ======================================================
    // Overridden SpectrumLineBase Methods
    /**
     * Access to the spectrum used as the source of data for this object.
     * @return the spectrum source used for all regions
     */
    @Override
    protected Spectrum getSourceSpectrum() {

        Spectrum spectrum = null;
        if (this.spectrumMode) {
            // Only use the overlay if spectrum mode is set and there is only
            // one overlay
            final OverlayModel model = ((OverlayController) this.getController()).getOverlays();
            // With zero or several overlays, spectrum mode yields no source at all. It does not
            // fall back to the base spectrum.
            if (model.size() == 1) {
                // With exactly one overlay, first() returns its only id.
                spectrum = model.getSpectrum(model.getIds().first());
            }
        }
        else {
            spectrum = super.getSourceSpectrum();
        }
        return spectrum;
    }

    @Override
    protected String formatInfoLabel(final String key) {
        if (this.spectrumMode) {
            // Info labels name the spectrum area only in spectrum mode.
            return BatchLabels.printf(BatchLabels.overlayInfoLinesSpectrumArea$, key);
        }
        else {
            return super.formatInfoLabel(key);
        }
    }

}
