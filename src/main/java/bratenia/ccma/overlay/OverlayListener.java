package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;

import java.nio.file.Path;

/**
 * Told when an overlay is added to or removed from an {@link OverlayModel}.
 */
public interface OverlayListener
{
    void overlayAdded(OverlayId id, String name, Spectrum spectrum, Path path);

    void overlayRemoved(OverlayId id);
}
