package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.app.graph.core.LayerBase;
import bratenia.utils.threads.Callback;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the layer that holds the individual overlay lines.
 */
public class OverlayLinesLayer extends LayerBase {

    // ======================================================
    // Members
    /**
     * Host for the layer.
     */
    private final OverlayHost context;

    /**
     * Lookup for the individual lines for each overlay.
     */
    private final Map<OverlayId, OverlayLine> lines = Maps.newHashMap();

    /**
     * Callback that synchronizes the lines with the overlay model.
     */
    private Callback lineListener = null;

    /**
     * Receive notification when the overlay model changes.
     */
    private OverlayListener overlayListener;

    // ======================================================
    // Constructor.
    /**
     * Constructor.
     * @param owner the owning host for this layer; cannot be {@code null}
     */
    public OverlayLinesLayer(final OverlayHost owner) {
        super(owner);

        // Validate
        Preconditions.checkNotNull(owner);

        // Save
        this.context = owner;

        // Bind to the model
        registerListener();

        // Check that there aren't any updates that would require us to do something
        syncOverlays();
    }

    // ======================================================
    // LayerBase Overrides
    @Override
    public void dispose() {
        // The lines go first, each unregistering its own listeners, and then the layer's model
        // listener is removed.
        removeAllLines();
        unregisterListener();
        super.dispose();
    }

    // ======================================================
    // Helper Methods
    /**
     * Listen to the overlay model for any changes to which spectra are included and update our lines accordingly.
     */
    private void registerListener() {

        // Listen to the overlay model
        this.overlayListener = new OverlayListenerAdapter() {

            @Override
            public void overlayAdded(final OverlayId id, final String name, final Spectrum spectrum, final Path path) {
                syncOverlays();
            }

            @Override
            public void overlayRemoved(final OverlayId id) {
                syncOverlays();
            }
        };
        this.context.getController().getOverlays().addListener(this.overlayListener);

    }

    /**
     * Unregister the listener from the overlay model.
     */
    private void unregisterListener() {

        this.context.getController().getOverlays().removeListener(this.overlayListener);

    }

    /**
     * Create or remove overlays to sync the layer with the model.
     */
    private void syncOverlays() {

        // Checked with UiThread. The lines map and plots are touched only from methods that make
        // the same check.
        UiThread.check(true);

        if (this.lineListener == null) {
            // One callback is created lazily and reused. Every add or remove event schedules it
            // again, and each run diffs the whole model, so a run with nothing to change does
            // nothing.
            this.lineListener = new Callback() {

                @Override
                public void execute() {
                    final Set<OverlayId> ids = OverlayLinesLayer.this.context.getController().getOverlays().getIds();
                    // A copy, because removeLine changes the map while this loop runs.
                    final Set<OverlayId> current = new HashSet<>(OverlayLinesLayer.this.lines.keySet());
                    boolean changed = false;

                    // Remove lines for overlays no longer in the model
                    for (final OverlayId id : current) {
                        if (!ids.contains(id)) {
                            OverlayLinesLayer.this.removeLine(id);
                            changed = true;
                        }
                    }

                    // Add lines for new overlays
                    for (final OverlayId id : ids) {
                        if (!current.contains(id)) {
                            OverlayLinesLayer.this.addLine(id);
                            changed = true;
                        }
                    }

                    if (changed) {
                        // Invalidated only when lines were actually added or removed.
                        OverlayLinesLayer.this.invalidate();
                    }
                }

            };
        }
        this.lineListener.schedule();

    }

    /**
     * Add a line for the the overlay spectrum with the given id.
     * @param id required, the id of the overlay spectrum to add.
     */
    private void addLine(final OverlayId id) {

        UiThread.check(true);
        Preconditions.checkArgument(id != null);
        // Adding an id twice fails with IllegalArgumentException. The sync adds only ids missing
        // from its snapshot.
        Preconditions.checkArgument(!this.lines.containsKey(id));

        // Setup the new line
        final OverlayLine line = new OverlayLine(this.context, id);
        this.lines.put(id, line);
        getPlots().add(line);

    }

    /**
     * Remove the manager for the spectrum with the given id.
     * @param id the id of the spectrum overlay to be removed.
     */
    private void removeLine(final OverlayId id) {

        UiThread.check(true);

        final OverlayLine line = this.lines.get(id);
        assert line != null : "line should be there to remove!";

        // The line is detached from the plots before disposal, so a disposed line is never drawn.
        // Disposing it also unregisters its listeners.
        getPlots().remove(line);

        this.lines.remove(id);

        line.dispose();

    }

    /**
     * Remove all the managers for all the overlays.
     */
    private void removeAllLines() {

        // The keys are copied because removeLine modifies the map during iteration.
        for (final OverlayId id : ImmutableSet.copyOf(this.lines.keySet())) {
            removeLine(id);
        }

        assert this.lines.isEmpty();

    }

    // =====================================================
    // Overridden getSpectra()

    /**
     * Adds the overlay spectra to the spectra of the layer.
     * @return the spectra of the layer including the overlay spectra
     */
    @Override
    protected List<Spectrum> getSpectra() {

        // Get our initial result
        final List<Spectrum> result = super.getSpectra();

        // If we have something, add in the overlay data
        if (this.context != null) {
            // The context is null only while the base constructor runs, before this class assigns
            // it. After that it is set and checked non-null.
            final OverlayModel overlays = this.context.getController().getOverlays();

            for (final OverlayId id : overlays) {
                final Spectrum spec = overlays.getSpectrum(id);
                assert spec != null;
                // Overlay spectra are appended after the layer's own spectra, in the model's
                // iteration order.
                result.add(spec);
            }
        }

        return result;

    }

}
