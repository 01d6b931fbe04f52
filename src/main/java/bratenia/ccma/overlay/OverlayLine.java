package bratenia.ccma.overlay;

import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.data.spectrum.SpectrumProperties;
import bratenia.ccma.app.graph.core.Signals;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.fit.curve.model.DataSignal;
import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.app.graph.overlay.scaling.ScaleChangeListener;
import bratenia.ccma.app.ui.order.DrawOrder;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * A line to display an overlay spectrum line
 *
 */
public final class OverlayLine extends LineBase {

    // ======================================
    // Member.
    /**
     * The context of this line within the graph pane.
     */
    private final OverlayHost host;

    /**
     * The ID of the overlay spectrum data in the {@link #host}.
     */
    private final OverlayId overlayId;

    /**
     * Mathematical transformation that describes this spectrum.
     */
    private final LineTransform transform = new LineTransform();

    /**
     * Listeners registered on the controller that update this line.
     */
    private OverlayListener overlayListener;
    private ScaleChangeListener scaleListener;
    private ChangeListener2 spectrumListener;
    private OverlayRatioListener sliderListener;
    private SpectrumProperties.Listener paramListener;

    // ==========================================
    // Constructors
    /**
     * Constructor an overlay line for the {@link Spectrum} identified by
     * {@code overlayId}.
     *
     * @param context - The host context
     * @param overlayId - The id of the overlay
     */
    public OverlayLine(final OverlayHost context, final OverlayId overlayId) {

        // Super.
        super(context);

        // Validate
        Preconditions.checkArgument(context != null);
        Preconditions.checkArgument(overlayId != null);

        // Save.
        this.host = context;
        this.overlayId = overlayId;

        // Make the line visible and set its drawing order.
        setVisible(true);
        DrawOrder.setOrder(this, Integer.valueOf(25));

        // The key is set and the listeners are added before the first updateLine, so changes after
        // construction are not missed.
        setKey(this.overlayId);

        // Initialize the listeners
        initListeners();

        // Update information based on the current spectrum
        updateLine();

    }

    // ==========================================================
    // Override LineBase Methods
    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    // ======================================
    // Helper Methods
    /**
     * Prepare all of the listeners that need to be set on the spectrum and
     * heads-up-display.
     */
    private void initListeners() {

        // Listen to the overlays being added or removed
        this.overlayListener = new OverlayListener() {

            @Override
            public void overlayAdded(final OverlayId id,
                                     final String name,
                                     final Spectrum spectrum,
                                     final Path path) {
                // Only events for this line's own overlay trigger an update.
                if (id.equals(OverlayLine.this.overlayId)) {
                    updateLine();
                }
            }

            @Override
            public void overlayRemoved(final OverlayId id) {
                if (id.equals(OverlayLine.this.overlayId)) {
                    updateLine();
                }
            }

        };
        this.host.getController().getOverlays()
                 .addListener(this.overlayListener);

        // Listen to the scale changes
        this.scaleListener = new ScaleChangeListener() {

            @Override
            public void onScaleChanged(final double newPrimaryScale) {
                // Nothing to update for the primary scale.
            }

            @Override
            public void onScaleChanged(final OverlayId id, final double newScale) {
                if (id.equals(OverlayLine.this.overlayId)) {
                    updateLine();
                }
            }

        };
        this.host.getController().getStack().addScaleListener(this.scaleListener);

        this.sliderListener = new OverlayRatioListener() {
            @Override
            public void onRatioChanged(final OverlayId id, final double ratio) {
                if (id.equals(OverlayLine.this.overlayId)) {
                    // The ratio is written to the overlay model first because updateLine reads it
                    // from there.
                    OverlayLine.this.host.getController().getOverlays().setRatio(id, ratio);
                    updateLine();
                }
            }
        };
        this.host.getController().getScaleMap().addListener(this.sliderListener);

        // Listen to some spectrum params.
        this.paramListener = (spec, type) -> updateLine();
        // Any change to these properties refreshes the line. The lambda ignores which spectrum the
        // change concerns.
        this.host.getController().getParamListeners()
            .addListener(this.paramListener,
                SpectrumProperties.Property.CALIB_PEAK,
                SpectrumProperties.Property.PH,
                SpectrumProperties.Property.MAGNET_FREQ,
                SpectrumProperties.Property.FREQ_DOMAIN_SIZE,
                SpectrumProperties.Property.SPECTRAL_WIDTH
            );

        this.spectrumListener = s -> updateLine();
        this.host.getController().addSignalListener(this.spectrumListener, Signals.Kind.SPECTRUM);

    }

    /**
     * Removes any of the listeners
     */
    private void removeListeners() {
        final OverlayController controller = this.host.getController();

        // Each listener is removed from the same source it was added to in initListeners.
        controller.getOverlays().removeListener(this.overlayListener);
        controller.getStack().removeScaleListener(this.scaleListener);
        controller.getScaleMap().removeListener(this.sliderListener);
        controller.getParamListeners().removeListener(this.paramListener);
        controller.removeSignalListener(this.spectrumListener);
    }

    /**
     * Find and set the values for this line based on the current state
     * of {@link #host} and {@link #overlayId}.
     */
    private void updateLine() {

        // Get the info from the model
        final OverlayModel overlays = this.host.getController().getOverlays();

        // See if the overlay exists
        setDisabled(!overlays.contains(this.overlayId), "not-in-overlaymodel");
        // A missing overlay leaves the line disabled and without a data source. overlayAdded
        // brings it back.
        if (overlays.contains(this.overlayId)) {

            final Spectrum ovSpectrum = overlays.getSpectrum(this.overlayId);
            final Spectrum refSpec = this.host.getController().getReference();
            // The stack baseline must be zero or more, or configure throws
            // IllegalArgumentException.
            final double baseline = this.host.getController().getStack().getBaseline(this.overlayId);
            final double ratio = overlays.getRatio(this.overlayId);
            // The overlay's ratio is passed as the gain, so y values scale directly with the
            // slider.
            this.transform.configure(ovSpectrum, refSpec, baseline, ratio);
        }
        else {
            // overlay does not exist
            this.transform.configure(null, null, 0);
        }

        // All the calculations and drawing will happen here.
        refresh();

    }


    /**
     * Returns the curve that describes this line.
     *
     * @param minBounds - The boundaries of the function to pull
     *
     * @return The curve that describes this object
     */
    @Override
    public Curve getCurve(final Range minBounds) {
        assert this.transform != null;
        return this.transform;
    }

    /**
     * Maps a graph x into the overlay's data as x' = scale * x + offset, then y = data(x') * gain
     * + baseline.
     */
    private class LineTransform extends DataSignal {

        private double scale;
        private double offset;
        private double gain;
        private double baseline;

        LineTransform() {
            super(null); // No source until configured
        }

        /**
         * Configure this transform line with the given overlay and reference spectra.
         *
         * @param overlaySpectrum - The overlay spectrum to draw
         * @param referenceSpectrum - The reference to use to scale the overlay spectrum
         * @param baselineMax - The baseline offset added to the line
         */
        public void configure(final Spectrum overlaySpectrum,
                              final Spectrum referenceSpectrum,
                              final double baselineMax) {
            if ((overlaySpectrum != null) && (referenceSpectrum != null) ) {
                // The gain comes from the mass scales. A reference of 2.0 and an overlay of 4.0
                // give 0.5.
                final double gain = referenceSpectrum.getMassScale() / overlaySpectrum.getMassScale();
                configure(overlaySpectrum, referenceSpectrum, baselineMax, gain);
            }
            else {
                setSource(null);
                // Without both spectra, the source is cleared and x passes through unchanged.
                this.scale = 1.0;
                this.offset = 0.0;
            }
        }

        /**
         * Configure this transform line with the given overlay and reference spectra.
         *
         * @param overlaySpectrum - The overlay spectrum to draw
         * @param referenceSpectrum - The reference to use to scale the overlay spectrum
         * @param baselineMax - The baseline offset added to the line
         * @param gain - Gain to apply to the line
         */
        public void configure(final Spectrum overlaySpectrum,
                              final Spectrum referenceSpectrum,
                              final double baselineMax,
                              final double gain) {

            // A negative baseline fails here, before any field changes.
            Preconditions.checkArgument(baselineMax >= 0.0);

            if ((overlaySpectrum != null) && (referenceSpectrum != null) ) {

                setSource(overlaySpectrum.getData());

                // For example, reference width 12 against overlay width 6 gives 2, equal
                // frequencies give 1, and sizes 1024 over 2048 give 0.5, so the scale is 1.0.
                double localScale = referenceSpectrum.getSweepWidth() / overlaySpectrum.getSweepWidth();
                localScale *= overlaySpectrum.getFrequency() / referenceSpectrum.getFrequency();
                // The cast keeps the size ratio fractional. With integer sizes, 1024 / 2048 would
                // be 0.
                localScale *= (double) overlaySpectrum.getSize() / referenceSpectrum.getSize();
                this.scale = localScale;

                // For example, overlay offset 5, reference offset 2 and scale 1.5 give an offset
                // of 2.0.
                this.offset = overlaySpectrum.getOffset() - this.scale * referenceSpectrum.getOffset();

                this.gain = gain;

            }
            else {
                setSource(null);

                this.scale = 1.0;
                this.offset = 0.0;
            }

            // The baseline is set in both branches, so it always reflects the last call.
            this.baseline = baselineMax;

        }

        @Override
        public double evaluate(final double x) {
            // For example, scale 2, offset 1 and x 3 give x' 7. With data 10 there, gain 0.5 and
            // baseline 1, the result is 6.
            final double xInDataModel = this.scale * x + this.offset;
            final double tempResult = super.evaluate(xInDataModel);
            final double ratioAdjusted = tempResult * this.gain;
            return ratioAdjusted + this.baseline;
        }

    }

}
