package bratenia.ccma.baseline.ui;

import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.panel.ProcessorPanel;
import bratenia.ccma.processor.state.keys.ProcessorProperty;
import bratenia.utils.fx.UiThread;

import javafx.event.ActionEvent;
import javafx.geometry.Point2D;

/**
 * The baseline of the Processor's spectrum: the one it was opened with (displayed), which a reset restores, and the
 * one applied now (current). Without a baseline of its own the spectrum shows a flat zero Whittaker baseline. Setting
 * a baseline of its own tells the Baseline tab's action handler, which keeps it as the last one used.
 */
public final class ProcessorModel
{
    private final ProcessorContext context;
    private final Baseline none;
    private final Baseline displayed;
    private Baseline current;
    private BaselineCorrectionPane pane;

    public ProcessorModel(ProcessorContext context)
    {
        this.context = context;
        Spectrum spectrum = context.getSession().getSpectrum();
        none = new Baseline(new BaselineSpec(BaselineType.WHITTAKER_SPLINE, BaselineCorrection.defaultParameters(BaselineType.WHITTAKER_SPLINE, "")),
            new Point2D(0, 0), new Point2D(spectrum.getSize() - 1, 0));
        displayed = spectrum.regions().isEmpty() ? none : spectrum.regions().get(0);
        current = displayed;
    }

    /** The Baseline tab's panel. */
    public ProcessorPanel createBaselinePanel()
    {
        pane = new BaselineCorrectionPane(this);
        return pane;
    }

    public ProcessorContext context()
    {
        return context;
    }

    public Baseline currentBaseline()
    {
        return current;
    }

    public Baseline displayedBaseline()
    {
        return displayed;
    }

    /**
     * Sets the baseline, on the FX thread; callable from any thread.
     * @param apply whether the spectrum is made again with it subtracted
     */
    public void setBaseline(Baseline baseline, boolean apply)
    {
        UiThread.run(() -> {
            current = baseline;
            Spectrum spectrum = context.getSession().getSpectrum();
            spectrum.regions().clear();
            if (baseline != null && baseline != none)
                spectrum.regions().add(baseline);
            if (apply)
                spectrum.load(true, true);
            context.getSession().setModified(true);
            context.getSession().fire(ProcessorProperty.MODULET_INSTALLED);
            context.getChart().refresh(false);
            if (pane != null)
                pane.updateControls();
            if (pane != null && baseline != null && baseline != none)
                pane.content().fireEvent(new ActionEvent());
        });
    }
}
