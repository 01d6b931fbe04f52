/*
 * Keeps one shared instance with a listener list and forwards each added or removed spectrum to
 * every registered listener, always with isBatch false. Listeners register through the
 * SpectrumListener methods; spectrumAdded and spectrumRemoved announce.
 */
package bratenia.ccma.common.model.hub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's one announcer of opened and closed spectra.
 */
public final class SpectrumHub implements SpectrumListener
{
    private static final SpectrumHub INSTANCE = new SpectrumHub();

    /**
     * Copy-on-write, so listeners may register or unregister during a broadcast without a
     * ConcurrentModificationException.
     */
    private final List<SpectrumChangeListener> listeners = new CopyOnWriteArrayList<>();

    private SpectrumHub()
    {
    }

    public static SpectrumHub getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void addListener(SpectrumChangeListener listener)
    {
        // There is no duplicate check: a listener added twice hears each event twice.
        listeners.add(listener);
    }

    @Override
    public void removeListener(SpectrumChangeListener listener)
    {
        listeners.remove(listener);
    }

    public void spectrumAdded(SpectrumRef ref, String eventGroup)
    {
        listeners.forEach(l -> l.spectrumAdded(ref, eventGroup, false));
    }

    public void spectrumRemoved(SpectrumRef ref, String eventGroup)
    {
        listeners.forEach(l -> l.spectrumRemoved(ref, eventGroup, false));
    }
}
