package bratenia.ccma.overlay;

import bratenia.ccma.app.graph.overlay.scaling.ScaleChangeListener;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The overlay spectra of a document, in the order they were added: name, spectrum, file and scaling ratio of each.
 * The ratio (also called the scale) multiplies the overlay's values where it is drawn.
 */
public final class OverlayModel implements Iterable<OverlayId>
{
    private static final class Overlay
    {
        private final String name;
        private final Spectrum spectrum;
        private final Path file;
        private double ratio = 1.0;

        private Overlay(String name, Spectrum spectrum, Path file)
        {
            this.name = name;
            this.spectrum = spectrum;
            this.file = file;
        }
    }

    private final TreeMap<OverlayId,Overlay> overlays = new TreeMap<>();
    private final List<OverlayListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ScaleChangeListener> scaleListeners = new CopyOnWriteArrayList<>();
    private int nextId;

    /** Adds an overlay at ratio 1 and tells the listeners; returns its id. */
    public OverlayId add(String name, Spectrum spectrum, Path file)
    {
        OverlayId id = new OverlayId(nextId++);
        overlays.put(id, new Overlay(name, spectrum, file));
        listeners.forEach(l -> l.overlayAdded(id, name, spectrum, file));
        return id;
    }

    public void remove(OverlayId id)
    {
        if (overlays.remove(id) != null)
            listeners.forEach(l -> l.overlayRemoved(id));
    }

    public void removeAll()
    {
        new ArrayList<>(overlays.keySet()).forEach(this::remove);
    }

    /** Removes every overlay, for a new document. */
    public void reset()
    {
        removeAll();
    }

    public int size()
    {
        return overlays.size();
    }

    public boolean contains(OverlayId id)
    {
        return overlays.containsKey(id);
    }

    public String getName(OverlayId id)
    {
        return overlays.get(id).name;
    }

    public Path getFile(OverlayId id)
    {
        return overlays.get(id).file;
    }

    public Spectrum getSpectrum(OverlayId id)
    {
        return overlays.get(id).spectrum;
    }

    public double getRatio(OverlayId id)
    {
        return overlays.get(id).ratio;
    }

    /** Sets the overlay's ratio and tells the scale listeners if it changed. */
    public void setRatio(OverlayId id, double ratio)
    {
        Overlay overlay = overlays.get(id);
        if (overlay != null && overlay.ratio != ratio) {
            overlay.ratio = ratio;
            scaleListeners.forEach(l -> l.onScaleChanged(id, ratio));
        }
    }

    /** The overlay's ratio, as {@link #getRatio}. */
    public double getScale(OverlayId id)
    {
        return getRatio(id);
    }

    /** Sets the overlay's ratio, as {@link #setRatio}. */
    public void setScale(OverlayId id, double scale)
    {
        setRatio(id, scale);
    }

    /** The ids of the overlays, in the order they were added. */
    public SortedSet<OverlayId> getIds()
    {
        return new TreeSet<>(overlays.keySet());
    }

    /** The ids of the overlays, as {@link #getIds()}. */
    public SortedSet<OverlayId> getSorted()
    {
        return getIds();
    }

    public void addListener(OverlayListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(OverlayListener listener)
    {
        listeners.remove(listener);
    }

    public void addScaleListener(ScaleChangeListener listener)
    {
        scaleListeners.add(listener);
    }

    public void removeScaleListener(ScaleChangeListener listener)
    {
        scaleListeners.remove(listener);
    }

    @Override
    public Iterator<OverlayId> iterator()
    {
        return getIds().iterator();
    }
}
