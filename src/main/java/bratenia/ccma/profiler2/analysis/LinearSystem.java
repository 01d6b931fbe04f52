package bratenia.ccma.profiler2.analysis;

import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * The sum line of compounds on a spectrum.
 */
public final class LinearSystem
{
    private final Spectrum spectrum;
    private final boolean includeExcluded;
    private final double[] values;

    /** @param includeExcluded whether the peaks of excluded clusters count */
    public LinearSystem(Spectrum spectrum, boolean includeExcluded)
    {
        this.spectrum = spectrum;
        this.includeExcluded = includeExcluded;
        this.values = new double[spectrum.getSize()];
    }

    public void addCompounds(Iterable<Compound> compounds)
    {
        for (Compound c : compounds)
            new BaselineModel(c, spectrum, null, includeExcluded).apply(false, new double[][] {values});
    }

    /** The sum line, a point per spectrum point. */
    public double[] values()
    {
        return values;
    }
}
