/*
 * Writes the session's name and the spectrum's spectrometer frequency, to one decimal in MHz, in
 * the chart's top right corner. It gives the chart no curve, so the chart only calls its paint
 * method during each redraw while the layer is shown.
 */
package bratenia.ccma.core.display.overlay.annotation;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * Annotates the plot with the spectrum's name and spectrometer frequency.
 */
public class AnnotationOverlay extends BaseLayer
{
    public AnnotationOverlay(ProcessorContext processor)
    {
        super(processor);
    }

    @Override
    public Curve getCurve(Range bounds)
    {
        // With no curve, the chart skips curve drawing for this layer.
        return null;
    }

    @Override
    public void paint(GraphicsContext g, SpectrumChart chart)
    {
        g.setFill(Color.DIMGRAY);
        g.setTextAlign(TextAlignment.RIGHT);
        // Right alignment puts the text's end at the right margin, and MARGIN also serves as the
        // text's baseline y.
        g.fillText(getProcessor().getSession().getName() + String.format("  %.1f MHz", chart.getSpectrum().getFrequency()), chart.getWidth() - SpectrumChart.MARGIN, SpectrumChart.MARGIN);
        // Restores the default alignment, because the graphics context is shared with the layers
        // painted after this one.
        g.setTextAlign(TextAlignment.LEFT);
    }
}
