package bratenia.ccma.processor.panel;

import bratenia.ccma.baseline.ui.ProcessorModel;
import bratenia.ccma.core.model.spectrum.effect.Baseline;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * A panel of the Processor's processing tabs, working on the model of the spectrum open.
 */
public abstract class ProcessorPanel extends BorderPane
{
    private final ProcessorModel model;
    private Region content;

    protected ProcessorPanel(ProcessorModel model)
    {
        this.model = model;
    }

    public ProcessorModel model()
    {
        return model;
    }

    /** The panel's controls. */
    public Region content()
    {
        return content;
    }

    protected void setContent(Region content)
    {
        this.content = content;
        setCenter(content);
    }

    /** Whether the controls work with the baseline given: while there is one and a spectrum is open. */
    public boolean isEnabledFor(Baseline baseline)
    {
        return baseline != null && model.context().getSession().getSpectrum() != null;
    }

    /** Takes the panel away from the window. */
    public void detach()
    {
        setCenter(null);
    }
}
