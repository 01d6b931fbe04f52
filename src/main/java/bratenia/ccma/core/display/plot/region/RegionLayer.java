/*
 * Shades each deleted region that PeakAnalysis collects for the spectrum as a translucent red
 * band. Each band spans the full plot height, between the pixel positions of the region's low and
 * high points.
 */
package bratenia.ccma.core.display.plot.region;

import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Shades the deleted regions of the spectrum.
 */
public class RegionLayer extends BaseLayer
{
    public RegionLayer(ProcessorContext processor)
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
        // An alpha of 0.15 keeps the spectrum visible under the shading.
        g.setFill(Color.rgb(255, 0, 0, 0.15));
        for (IndexSet deleted : PeakAnalysis.collectRegionDeletions(chart.getSpectrum())) {
            double a = chart.toPixelX(deleted.low()), b = chart.toPixelX(deleted.high());
            // Using min and abs keeps the band's width positive whichever of the two pixels is
            // larger.
            g.fillRect(Math.min(a, b), SpectrumChart.MARGIN, Math.abs(b - a), chart.getHeight() - 2 * SpectrumChart.MARGIN);
        }
    }
}
