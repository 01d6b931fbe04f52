package bratenia.ccma.core.display.plot.base;

import bratenia.ccma.app.graph.core.regions.SpectrumLineBase;
import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.processor.ProcessorContext;

import javafx.scene.canvas.GraphicsContext;

/**
 * A layer of the Processor's display. This one draws the spectrum; the layers built on it draw their own marks.
 */
public class BaseLayer extends SpectrumLineBase
{
    private final ProcessorContext processor;

    public BaseLayer(ProcessorContext processor)
    {
        super(processor);
        this.processor = processor;
        setVisible(true);
    }

    protected ProcessorContext getProcessor()
    {
        return processor;
    }

    /** Draws the layer's marks besides its curve: by default none. */
    public void paint(GraphicsContext g, SpectrumChart chart)
    {
    }
}
