/*
 * Draws a dashed green vertical line at 0 ppm across the plot area, but only when the line type is
 * SPEC_LINE_ID and that position falls inside the shown point range. For any other type, including
 * none, it draws nothing. It gives the chart no curve, only marks.
 */
package bratenia.ccma.core.display.plot.line;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.state.keys.LineType;
import bratenia.utils.range.Range;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Draws the vertical lines of a type: for the spectral line ID, the chemical-shift reference at 0 ppm.
 */
public class LineLayer extends BaseLayer
{
    /**
     * Null until set, and null draws nothing.
     */
    private LineType lineType;

    public LineLayer(ProcessorContext processor)
    {
        super(processor);
    }

    public LineType getLineType()
    {
        return lineType;
    }

    public void setLineType(LineType lineType)
    {
        this.lineType = lineType;
        refresh();
    }

    @Override
    public Curve getCurve(Range bounds)
    {
        return null;
    }

    @Override
    public void paint(GraphicsContext g, SpectrumChart chart)
    {
        // 0 ppm is converted to points first, so the range check and the pixel position use the
        // same axis as the plotted curve.
        double x = chart.getSpectrum().convert(Unit.PPM, Unit.PTS, 0);
        if (lineType != LineType.SPEC_LINE_ID || !chart.getPointRange().contains(x))
            return;
        g.setStroke(Color.FORESTGREEN);
        g.setLineDashes(4, 4);
        g.strokeLine(chart.toPixelX(x), SpectrumChart.MARGIN, chart.toPixelX(x), chart.getHeight() - SpectrumChart.MARGIN);
        // Resets the dash pattern to solid, because the graphics context is shared with the layers
        // painted after this one.
        g.setLineDashes();
    }
}
