package bratenia.ccma.processor.session;

import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;

/**
 * The document of the Processor: its spectrum, the profile on it and the modified flag.
 */
public class ProcessorSession
{
    private Spectrum spectrum;
    private ClusterModel clusterModel;
    private boolean modified;

    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    public void setSpectrum(Spectrum spectrum)
    {
        this.spectrum = spectrum;
    }

    public ClusterModel getClusterModel()
    {
        return clusterModel;
    }

    public void setClusterModel(ClusterModel clusterModel)
    {
        this.clusterModel = clusterModel;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }
}
