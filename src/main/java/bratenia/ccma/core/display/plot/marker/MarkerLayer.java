/*
 * For each baseline of the spectrum, draws its curve in blue and a small square at each of its
 * points inside the shown range. The curve goes through the chart's drawCurve, so it shares the
 * spectrum's scale and sampling.
 */
package bratenia.ccma.core.display.plot.marker;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Draws the baseline applied to the spectrum and marks its breakpoints.
 */
public class MarkerLayer extends BaseLayer
{
    public MarkerLayer(ProcessorContext processor)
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
        for (Baseline baseline : chart.getSpectrum().regions()) {
            // The method reference lets the baseline serve as a Curve.
            chart.drawCurve(g, baseline::valueAt, Color.ROYALBLUE);
            g.setFill(Color.ROYALBLUE);
            // Points outside the shown range are skipped, because their pixel x would fall beside
            // the plot area. Each square starts 2 pixels before the point and is 5 pixels wide, so
            // it sits about the point.
            for (Point2D p : baseline)
                if (chart.getPointRange().contains(p.getX()))
                    g.fillRect(chart.toPixelX(p.getX()) - 2, chart.toPixelY(p.getY()) - 2, 5, 5);
        }
    }
}
