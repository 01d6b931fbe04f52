package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * What a CNX file holds: a spectrum and, where present, the profile fitted to it.
 */
public final class CnxContents
{
    private final Spectrum spectrum;
    private final ClusterModel clusterModel;

    /** @param clusterModel the profile, or null */
    public CnxContents(Spectrum spectrum, ClusterModel clusterModel)
    {
        this.spectrum = spectrum;
        this.clusterModel = clusterModel;
    }

    public Spectrum getSpectrumData()
    {
        return spectrum;
    }

    /** The profile, or null. */
    public ClusterModel getClusterModel()
    {
        return clusterModel;
    }
}
