package bratenia.ccma.core.calc;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.PhaseParameter;

/**
 * Re-derives a profile for a new spectrum pH: the library positions of pH-dependent clusters move with the pH, so
 * each cluster's offset changes by the opposite amount and the cluster stays where it was fitted.
 */
public final class PhAdjuster
{
    private PhAdjuster()
    {
    }

    /** The pH change from the spectrum's pH to the new one. */
    public static double delta(Spectrum spectrum, double newPh)
    {
        return newPh - spectrum.getPh().getValue();
    }

    /** A copy of the profile for the spectrum's pH changed by delta to newPh. */
    public static ClusterModel adjust(Spectrum spectrum, ClusterModel model, double newPh, double delta)
    {
        ClusterModel adjusted = new ClusterModel(model);
        Spectrum before = new Spectrum(spectrum);
        before.setPh(new PhaseParameter(newPh - delta));
        Spectrum after = new Spectrum(spectrum);
        after.setPh(new PhaseParameter(newPh));
        for (ClusterId id : model.getCompounds()) {
            if (!CompoundLibrary.getInstance().contains(id))
                continue;
            Compound c = CompoundLibrary.getInstance().load(id);
            for (int i = 0; i < c.getClusterCount(); i++) {
                c.applySpectrum(before);
                double old = c.getClusterPosition(i);
                c.applySpectrum(after);
                double moved = c.getClusterPosition(i) - old;
                ClusterEntry entry = new ClusterEntry(id, i);
                if (moved != 0)
                    adjusted.setPhase(entry, ParameterValue.of(model.getPhase(entry).value() - moved, model.getPhase(entry).fixed()));
            }
        }
        return adjusted;
    }
}
