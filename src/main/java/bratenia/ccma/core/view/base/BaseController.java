package bratenia.ccma.core.view.base;

import bratenia.ccma.app.graph.core.Signals;
import bratenia.ccma.core.data.spectrum.SpectrumProperties;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.legend.lines.LegendContext;
import bratenia.utils.listeners.ListenerRegistry;

/**
 * The state behind a document's plot: the reference spectrum with the listeners to its parameters and to the plot's
 * signals, and the legend's line model.
 */
public abstract class BaseController extends LegendContext
{
    private final SpectrumProperties params = new SpectrumProperties(null);
    private final SpectrumProperties.Listener forward = (spectrum, property) -> params.fire(property);
    private final ListenerRegistry<Signals.Kind,ChangeListener2> signals = new ListenerRegistry<>();
    private Spectrum reference;

    /** Starts the controller on a new document. */
    public void start()
    {
    }

    /** The document's spectrum, which the overlays are drawn against, or null. */
    public Spectrum getReference()
    {
        return reference;
    }

    /** The reference spectrum, as {@link #getReference()}. */
    public Spectrum getSpectrum()
    {
        return reference;
    }

    /** Sets the reference spectrum and tells the {@link Signals.Kind#SPECTRUM} listeners. */
    public void setReference(Spectrum spectrum)
    {
        if (spectrum == reference)
            return;
        if (reference != null)
            reference.getProperties().removeListener(forward);
        reference = spectrum;
        if (spectrum != null)
            spectrum.getProperties().addListener(forward);
        signals.fireEvent(Signals.Kind.SPECTRUM, l -> l.stateChanged(Signals.Kind.SPECTRUM));
    }

    /** The listeners to the parameters of the reference spectrum, whichever spectrum that is. */
    public SpectrumProperties getParamListeners()
    {
        return params;
    }

    public void addSignalListener(ChangeListener2 listener, Signals.Kind kind)
    {
        signals.addListenerFor(false, listener, kind);
    }

    public void removeSignalListener(ChangeListener2 listener)
    {
        signals.removeListener(listener);
    }
}
