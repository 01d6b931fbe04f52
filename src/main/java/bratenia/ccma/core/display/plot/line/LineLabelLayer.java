/*
 * Paints the ppm axis along the bottom margin: a gray line across the plot area, plus a tick with
 * a two-decimal label at each multiple of a power-of-ten step inside the shown ppm range.
 */
package bratenia.ccma.core.display.plot.line;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Draws the ppm axis: its line, ticks and labels.
 */
public class LineLabelLayer extends BaseLayer
{
    public LineLabelLayer(ProcessorContext processor)
    {
        super(processor);
    }

    @Override
    public Curve getCurve(Range bounds)
    {
        // No curve; the axis is drawn only by paint.
        return null;
    }

    @Override
    public void paint(GraphicsContext g, SpectrumChart chart)
    {
        Spectrum s = chart.getSpectrum();
        Range points = chart.getPointRange(), ppm = s.convertRange(Unit.PTS, Unit.PPM, points);
        // The step is the largest power of ten not above a fifth of the shown ppm width. A width
        // of 12 ppm gives 12 / 5 = 2.4, so the step is 1, giving about 12 ticks.
        double step = Math.pow(10, Math.floor(Math.log10(ppm.width() / 5))), y = chart.getHeight() - SpectrumChart.MARGIN;
        g.setStroke(Color.GRAY);
        g.setFill(Color.GRAY);
        g.strokeLine(SpectrumChart.MARGIN, y, chart.getWidth() - SpectrumChart.MARGIN, y);
        // Starts at the first multiple of the step at or above the range's lower end.
        for (double tick = Math.ceil(ppm.getLower() / step) * step; tick <= ppm.getUpper(); tick += step) {
            // Each tick is placed through its point position, so it lines up with the plotted
            // curve.
            double x = chart.toPixelX(s.convert(Unit.PPM, Unit.PTS, tick));
            g.strokeLine(x, y, x, y + 4);
            // The label starts 10 pixels left of the tick and sits 16 pixels below the axis line.
            g.fillText(String.format("%.2f", tick), x - 10, y + 16);
        }
    }
}
