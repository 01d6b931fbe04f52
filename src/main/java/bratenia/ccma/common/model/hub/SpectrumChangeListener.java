package bratenia.ccma.common.model.hub;

/**
 * Told when spectra are opened or closed anywhere in the application.
 */
public interface SpectrumChangeListener
{
    /** @param isBatch whether the spectrum comes with others in one batch */
    void spectrumAdded(SpectrumRef ref, String eventGroup, boolean isBatch);

    void spectrumRemoved(SpectrumRef ref, String eventGroup, boolean isBatch);

    void hubReset(boolean spectrumClosed);
}
