package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Associates an overlay with a scaling ratio. This supports the zoom
 * factor used to scale an overlay up or down in magnitude.
 */
public class OverlayRatioMap implements Iterable<OverlayId> {

    private final OverlayModel overlays;
    private final Map<OverlayId, Double> ratios = Maps.newHashMap();
    private final Set<OverlayRatioListener> listeners = Sets.newHashSet();
    private OverlayListener overlayListener;

    public OverlayRatioMap(final OverlayModel overlays) {
        assert(ratios != null);
        this.overlays = overlays;
        // Keeps the ratio keys in step with the model. An added overlay takes its ratio from the
        // model and a removed one drops out. Overlays already in the model when this map is built
        // get no entry.
        overlayListener = new OverlayListener() {

            @Override
            public void overlayAdded(final OverlayId id, final String name, final Spectrum spectrum, final Path dir) {
                ratios.put(id, overlays.getRatio(id));

            }

            @Override
            public void overlayRemoved(final OverlayId id) {
                ratios.remove(id);
            }
        };
        this.overlays.addListener(overlayListener);
    }

    /**
     * Return the overlays in their sorted order.
     * @return the sorted overlays
     */
    public final SortedSet<OverlayId> getSortedOverlays() {
        return overlays.getSorted();
    }

    /**
     * Set the ratio associated with an overlay.
     * @param overlayId an overlay identifier
     * @param ratio the ratio to set for that overlay
     * @throws IllegalArgumentException if the overlay is not associated with a ratio
     */
    public void setRatio(final OverlayId overlayId, final double ratio) {
        // A null id is ignored and an unknown id throws from getRatio. Setting the same ratio
        // again stores nothing and notifies no one.
        if (overlayId != null && getRatio(overlayId) != ratio) {
            ratios.put(overlayId, ratio);
            notifyListeners(overlayId, ratio);
        }
    }

    /**
     * Return the ratio associated with an overlay.
     * @param overlayId an overlay identifier
     * @return the ratio
     * @throws IllegalArgumentException if the overlay is not associated with a ratio
     */
    public final double getRatio(final OverlayId overlayId) {
        Preconditions.checkArgument(overlayId != null && ratios.containsKey(overlayId));
        return ratios.get(overlayId);
    }

    /**
     * Add an OverlayRatioListener
     * @param listener the ratio listener to be added
     */
    public final void addListener(final OverlayRatioListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove an OverlayRatioListener.
     * @param listener the listener to be removed
     */
    public final void removeListener(final OverlayRatioListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners sit in a HashSet, so the order of notification is unspecified and a listener added
     * twice is called once.
     */
    private void notifyListeners(final OverlayId overlayId, final double ratio) {
        // listeners are only notified on the UI thread
        UiThread.check(true);
        for (final OverlayRatioListener listener : listeners) {
            listener.onRatioChanged(overlayId, ratio);
        }

    }

    @Override
    public final Iterator<OverlayId> iterator() {
        // Iteration follows hash order, not the order returned by getSortedOverlays.
        return ratios.keySet().iterator();
    }
}
