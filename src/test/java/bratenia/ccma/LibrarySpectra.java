package bratenia.ccma;

import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;

import java.util.Random;

/**
 * Test spectra made from the shipped compound library.
 */
public final class LibrarySpectra
{
    private LibrarySpectra()
    {
    }

    public static ClusterId id(String name)
    {
        // The first definition with exactly this name; an unknown name throws
        // NoSuchElementException.
        return CompoundLibrary.getInstance().getDefinitions().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    /** An empty spectrum of 8192 points at 600 MHz, 0 ppm at 11 ppm from the left, mass scale 100. */
    public static Spectrum spectrum(double sweepWidth, double lineWidth)
    {
        // The last argument puts 0 ppm 11 ppm from the left edge: 11 × 600 = 6600 Hz, times 8192 /
        // sweepWidth points per Hz, so 6600 points when sweepWidth is 8192.
        Spectrum s = new Spectrum(new double[8192], null, 600.0, sweepWidth, 11.0 * 8192 * 600.0 / sweepWidth);
        s.setLineWidth(lineWidth);
        s.setMassScale(100);
        return s;
    }

    /** A library compound placed on the spectrum at the concentration, without a profile. */
    public static Compound compound(Spectrum s, String name, double concentration)
    {
        Compound c = CompoundLibrary.getInstance().load(id(name));
        c.applySpectrum(s);
        c.setConcentration(Concentration.of(concentration));
        return c;
    }

    /** Adds a library compound's line shape to the spectrum's points, with every cluster moved by the offset (ppm). */
    public static void add(Spectrum s, String name, double concentration, double offset)
    {
        Compound c = compound(s, name, concentration);
        ClusterModel model = new ClusterModel();
        for (int i = 0; i < c.getClusterCount(); i++)
            model.setPhase(new ClusterEntry(c.getId(), i), ParameterValue.of(offset, false));
        c.setClusterModel(model);
        // Writes into the spectrum's own data array, so repeated calls and noise add up.
        new BaselineModel(c, s, null, true).apply(false, new double[][] {s.getData()});
    }

    /** Adds Gaussian noise of the standard deviation. */
    public static void noise(Spectrum s, double sigma, long seed)
    {
        // A fixed seed gives the same noise on every run.
        Random r = new Random(seed);
        double[] d = s.getData();
        for (int i = 0; i < d.length; i++)
            d[i] += sigma * r.nextGaussian();
    }
}
