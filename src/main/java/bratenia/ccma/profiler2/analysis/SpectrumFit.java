package bratenia.ccma.profiler2.analysis;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile fitted to the session's spectrum: the sum line of its compounds and what is left of the spectrum.
 */
public final class SpectrumFit
{
    private final ProfileSession session;

    public SpectrumFit(ProfileSession session)
    {
        this.session = session;
    }

    /** The profiled compounds on the spectrum that are not hidden. */
    public List<Compound> compounds()
    {
        List<Compound> shown = new ArrayList<>();
        ClusterModel model = session.getClusterModel();
        for (ClusterId id : model == null ? List.<ClusterId>of() : model.getCompounds()) {
            Compound c = session.getClusterSet().getCompound(id);
            if (c != null && !model.getState(id).isHidden())
                shown.add(c);
        }
        return shown;
    }

    /** The sum line of {@link #compounds()}. */
    public LinearSystem linearSystem()
    {
        LinearSystem sum = new LinearSystem(session.getSpectrum(), true);
        sum.addCompounds(compounds());
        return sum;
    }

    /** The spectrum less the sum line. */
    public double[] residual()
    {
        double[] rest = session.getSpectrum().getData().clone(), sum = linearSystem().values();
        for (int i = 0; i < rest.length; i++)
            rest[i] -= sum[i];
        return rest;
    }
}
