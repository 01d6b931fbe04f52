package bratenia.ccma.common.model.hub;

/**
 * A {@link SpectrumChangeListener} that ignores every event; subclasses override the ones they need.
 */
public class SpectrumChangeHandler implements SpectrumChangeListener
{
    @Override
    public void spectrumAdded(SpectrumRef ref, String eventGroup, boolean isBatch)
    {
    }

    @Override
    public void spectrumRemoved(SpectrumRef ref, String eventGroup, boolean isBatch)
    {
    }

    @Override
    public void hubReset(boolean spectrumClosed)
    {
    }
}
