package bratenia.ccma.common.model.hub;

import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * A spectrum as the hub announces it, with the name it is shown under.
 */
public final class SpectrumRef
{
    private final String name;
    private final Spectrum spectrum;

    public SpectrumRef(String name, Spectrum spectrum)
    {
        this.name = name;
        this.spectrum = spectrum;
    }

    public String getName()
    {
        return name;
    }

    public Spectrum getSpectrum()
    {
        return spectrum;
    }
}
