package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;

import java.nio.file.Path;

/**
 * An {@link OverlayListener} that does nothing, to override in part.
 */
public abstract class OverlayListenerAdapter implements OverlayListener
{
    @Override
    public void overlayAdded(OverlayId id, String name, Spectrum spectrum, Path path)
    {
    }

    @Override
    public void overlayRemoved(OverlayId id)
    {
    }
}
