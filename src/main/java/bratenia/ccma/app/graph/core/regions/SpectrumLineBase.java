package bratenia.ccma.app.graph.core.regions;

import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.fit.curve.model.DataSignal;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.view.base.BaseController;
import bratenia.ccma.overlay.OverlayHost;
import bratenia.utils.range.Range;

/**
 * A line drawn from a spectrum (the reference by default) and labelled, such as the lines and regions a plot marks.
 */
public abstract class SpectrumLineBase extends LineBase
{
    protected SpectrumLineBase(OverlayHost host)
    {
        super(host);
    }

    public BaseController getController()
    {
        return getHost().getController();
    }

    /** The spectrum the line is drawn from. */
    protected Spectrum getSourceSpectrum()
    {
        return getController().getReference();
    }

    @Override
    public Curve getCurve(Range bounds)
    {
        Spectrum spectrum = getSourceSpectrum();
        return new DataSignal(spectrum == null ? null : spectrum.getData());
    }

    /** The text of the line's information for the key. */
    protected String formatInfoLabel(String key)
    {
        return key;
    }

    /** The label shown on the line for the key. */
    protected String formatLabel(String key)
    {
        return formatInfoLabel(key);
    }
}
