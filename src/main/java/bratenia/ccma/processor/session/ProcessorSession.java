package bratenia.ccma.processor.session;

import bratenia.ccma.core.data.spectrum.SpectrumProperties;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.processor.state.keys.ProcessorProperty;
import bratenia.utils.listeners.ListenerRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * The document of the Processor: the spectrum under its name, its profile, the locks of the tasks working on it and
 * the modified flag. Its property listeners follow the parameters of whichever spectrum it holds.
 */
public final class ProcessorSession
{
    private final SpectrumProperties properties = new SpectrumProperties(null);
    private final SpectrumProperties.Listener forward = (spectrum, property) -> properties.fire(property);
    private final ListenerRegistry<ProcessorProperty,ChangeListener2> listeners = new ListenerRegistry<>();
    private final Set<String> locks = new HashSet<>();
    private Spectrum spectrum;
    private String name;
    private ClusterModel clusterModel;
    private boolean modified;
    private boolean labelSuppressed;

    /** The spectrum, or null. */
    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    /** A copy of the spectrum without its baselines, which a new baseline is found on; null without a spectrum. */
    public Spectrum spectrum()
    {
        if (spectrum == null)
            return null;
        Spectrum raw = new Spectrum(spectrum);
        raw.regions().clear();
        raw.load(false, true);
        return raw;
    }

    public String getName()
    {
        return name;
    }

    /** Opens the spectrum (null closes it) under the name, unmodified. */
    public void setSpectrum(Spectrum spectrum, String name)
    {
        if (this.spectrum != null)
            this.spectrum.getProperties().removeListener(forward);
        this.spectrum = spectrum;
        this.name = name;
        clusterModel = null;
        modified = false;
        if (spectrum != null)
            spectrum.getProperties().addListener(forward);
        fire(ProcessorProperty.SPECTRUM);
    }

    public ClusterModel getClusterModel()
    {
        return clusterModel;
    }

    public void setClusterModel(ClusterModel clusterModel)
    {
        this.clusterModel = clusterModel;
        fire(ProcessorProperty.MODULET_INSTALLED);
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
        fire(ProcessorProperty.MODIFIED);
    }

    /** The listeners to the parameters of the spectrum held. */
    public SpectrumProperties getProperties()
    {
        return properties;
    }

    /** Listens to the given properties, or to all when none is given. */
    public void addListener(ChangeListener2 listener, ProcessorProperty... keys)
    {
        if (keys.length == 0)
            listeners.addListener(listener);
        for (ProcessorProperty key : keys)
            listeners.addListenerFor(false, listener, key);
    }

    public void removeListener(ChangeListener2 listener)
    {
        listeners.removeListener(listener);
    }

    /** Tells the listeners of the property. */
    public void fire(ProcessorProperty property)
    {
        listeners.fireEvent(property, l -> l.stateChanged(property));
    }

    /** Whether the plot leaves out the labels of its peak lines. */
    public boolean isLabelSuppressed()
    {
        return labelSuppressed;
    }

    public void setLabelSuppressed(boolean labelSuppressed)
    {
        this.labelSuppressed = labelSuppressed;
    }

    /** Locks the spectrum for the task named by the key; callable from any thread. */
    public void lock(String key)
    {
        synchronized (locks) {
            locks.add(key);
        }
        fire(ProcessorProperty.LOCKED);
    }

    public void unlock(String key)
    {
        synchronized (locks) {
            locks.remove(key);
        }
        fire(ProcessorProperty.LOCKED);
    }

    public boolean isLocked()
    {
        synchronized (locks) {
            return !locks.isEmpty();
        }
    }
}
