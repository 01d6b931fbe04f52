package bratenia.ccma.core.data.spectrum;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.listeners.ListenerRegistry;

/**
 * The listeners to the parameters of one spectrum.
 */
public final class SpectrumProperties
{
    /** The parameters a listener can follow. */
    public enum Property
    {
        CALIB_PEAK, PH, MAGNET_FREQ, FREQ_DOMAIN_SIZE, SPECTRAL_WIDTH, EFFECT_HISTORY, READ_ONLY_FID
    }

    /** Told when a parameter of the spectrum changes. */
    @FunctionalInterface
    public interface Listener
    {
        void propertyChanged(Spectrum source, Property property);
    }

    private final Spectrum spectrum;
    private final ListenerRegistry<Property,Listener> listeners = new ListenerRegistry<>();

    public SpectrumProperties(Spectrum spectrum)
    {
        this.spectrum = spectrum;
    }

    /** Listens to the given parameters, or to all when none is given. */
    public void addListener(Listener listener, Property... properties)
    {
        if (properties.length == 0)
            listeners.addListener(listener);
        for (Property p : properties)
            listeners.addListenerFor(false, listener, p);
    }

    public void removeListener(Listener listener)
    {
        listeners.removeListener(listener);
    }

    public void fire(Property property)
    {
        listeners.fireEvent(property, l -> l.propertyChanged(spectrum, property));
    }
}
