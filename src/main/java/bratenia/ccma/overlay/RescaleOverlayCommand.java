/*
 * Rescales every overlay against the controller's spectrum. For each overlay it computes a signal
 * ratio over included regions minus excluded regions, sets it as the overlay's scale, and records
 * it in the ratio map. The regions come either from a preset range with no exclusions, or from
 * RegionScalingDialog, where a null result cancels. As with removal, a static flag skips commands
 * built during another rescale, and the selection and busy state are saved and restored around the
 * work.
 */
package bratenia.ccma.overlay;

import bratenia.utils.logging.Log;
import bratenia.utils.concurrent.Computation;
import bratenia.utils.fx.UiThread;
import bratenia.utils.range.Range;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.core.model.spectrum.Spectrum;

public final class RescaleOverlayCommand extends OverlayCommand {

    private static boolean rescaling = false;
    /**
     * Captured at construction from the static flag, not when run starts.
     */
    final boolean alreadyRunning = rescaling;
    private final Range[] presetRegions;
    OverlayHost host;

    public RescaleOverlayCommand(final OverlayHost host) {
        this(host,null);
    }

    /**
     * A non-null preset is wrapped in a one-element array and the dialog is skipped. A null preset
     * means the user is asked.
     */
    public RescaleOverlayCommand(final OverlayHost host, Range presetRegions) {
        super(host);
        this.host = host;
        if (presetRegions != null) {
            this.presetRegions = new Range[1];
            this.presetRegions[0] = presetRegions;
        } else {
            this.presetRegions = null;
        }
    }

    @Override
    public void run() {
        super.run();
        if (alreadyRunning) {
            Log.debug("-- Skipping Rescale overlay (command already running)");
            setCancelled(true);
        } else {
            try {
                rescaling = true;
                applyRescale();
            } finally {
                rescaling = false;
            }
        }
    }

    private void applyRescale() {
        UiThread.check(false);
        saveState();

        setChangingOverlays(true);
        try {
            final RegionPair regions;
            if (this.presetRegions == null) {
                // Choosing default scaling in the dialog yields a pair whose arrays are both null,
                // and these are passed on unchanged to signalRatio.
                regions = (RegionPair) new RegionScalingDialog(host).showAndWait().getResult();
            } else {
                Range[] presetInclusion = this.presetRegions; 
                Range[] emptyExclusion = new Range[0];
                regions = new RegionPair(presetInclusion, emptyExclusion);
            }

            if (regions == null) {
                setCancelled(regions == null);
            }
            if (!isCancelled()) {
                final Range[] inclusion = regions.getInclusion();
                final Range[] exclusion = regions.getExclusion();
                final OverlayModel overlays = host.getController().getOverlays();
                final OverlayRatioMap ratioMap = host.getController().getScaleMap();
                final Spectrum spectrum = host.getController().getSpectrum();
                // Overlays are handled in sorted order. The scale is set on the model at once,
                // while the ratio-map update runs inside a Computation. setRatio notifies
                // listeners only when the new ratio differs from the stored one.
                ratioMap.getSortedOverlays().forEach(overlay -> {
                    final double ratio = PeakAnalysis.signalRatio(spectrum, overlays.getSpectrum(overlay), inclusion, exclusion);
                    overlays.setScale(overlay, ratio);
                    new Computation<Boolean>() {
                        @Override
                        public Boolean compute() {
                            ratioMap.setRatio(overlay, ratio);
                            return true;
                        }
                    }.execute();
                });
            }
        } finally {
            // Runs even when the dialog is cancelled or a ratio computation throws, so the
            // selection comes back and the layer stops showing busy.
            restoreState();
            setChangingOverlays(false);
        }
    }

    /**
     * Holds the two region arrays as given, without copying them; either may be null.
     */
    protected static final class RegionPair {

        private final Range[] inclusion;
        private final Range[] exclusion;

        public RegionPair(final Range[] inclusion, final Range[] exclusion) {
            this.inclusion = inclusion;
            this.exclusion = exclusion;
        }

        public Range[] getInclusion() {
            return inclusion;
        }

        public Range[] getExclusion() {
            return exclusion;
        }
    }
}
