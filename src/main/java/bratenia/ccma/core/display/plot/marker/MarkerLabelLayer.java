/*
 * Writes one text line for each baseline of the chart's spectrum, giving its type and breakpoint
 * count, stacked downward from the chart's top margin. The layer draws no curve of its own.
 */
package bratenia.ccma.core.display.plot.marker;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Labels the baseline's markers: its type and the number of breakpoints.
 */
public class MarkerLabelLayer extends BaseLayer
{
    public MarkerLabelLayer(ProcessorContext processor)
    {
        super(processor);
    }

    @Override
    public Curve getCurve(Range bounds)
    {
        return null;
    }

    @Override
    public void paint(GraphicsContext g, SpectrumChart chart)
    {
        g.setFill(Color.ROYALBLUE);
        double y = SpectrumChart.MARGIN;
        for (Baseline baseline : chart.getSpectrum().regions()) {
            g.fillText(baseline.spec().getType() + ", " + baseline.getPointCount() + " breakpoints", SpectrumChart.MARGIN + 4, y);
            // Each next label goes one and a half font heights lower, so with a 12-point font the
            // lines sit at MARGIN, MARGIN+18 and MARGIN+36.
            y += 1.5 * g.getFont().getSize();
        }
    }
}
