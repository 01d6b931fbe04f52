package bratenia.ccma.common.model.hub;

/**
 * Where listeners to the open spectra register.
 */
public interface SpectrumListener
{
    void addListener(SpectrumChangeListener listener);

    void removeListener(SpectrumChangeListener listener);
}
