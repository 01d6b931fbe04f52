/*
 * Draws the session's spectrum on a canvas that fills the pane: first the display's overlays in
 * their layer order, then the plots of layers added through addLayer. Each redraw takes the shown
 * point range from the viewport's ppm range and rescales the y axis to the data there. It then
 * draws each shown line's curve and, for BaseLayer lines, their own marks. The pixel conversions
 * read the point range and the value range kept from the last redraw, so layers painting during a
 * redraw use the current scale. Drawing runs on the JavaFX thread, and refresh hands calls from
 * other threads over to it.
 */
package bratenia.ccma.core.display.plot;

import bratenia.ccma.app.graph.core.LayerBase;
import bratenia.ccma.app.graph.core.Plot;
import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.display.processor.ProcessorBase;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.layers.LayerOrder;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.fx.UiThread;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * The chart of the Processor's display: the layers of its display and of the overlays, on a ppm axis that runs from
 * right to left over the viewport's range, scaled to the spectrum's intensities there.
 */
public class SpectrumChart extends Pane implements Plot
{
    /** The blank border around the plot area, in pixels. */
    public static final double MARGIN = 24;

    private final ProcessorContext processor;
    private final ProcessorBase display;
    private final Canvas canvas = new Canvas();
    private final List<LayerBase> layers = new ArrayList<>();
    /**
     * Set by the event filters below, so it is current before any child's handlers run.
     */
    private Point2D mouse = Point2D.ZERO;
    /**
     * The padded y range of the last redraw that had a spectrum; it is Range.UNIT until then.
     */
    private Range values = Range.UNIT;

    public SpectrumChart(ProcessorContext processor, ProcessorBase display)
    {
        this.processor = processor;
        this.display = display;
        getChildren().add(canvas);
        // The bindings keep the canvas filling the pane, and each size change triggers a redraw at
        // the new scale.
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        canvas.widthProperty().addListener(o -> redraw());
        canvas.heightProperty().addListener(o -> redraw());
        setMinSize(200, 150);
        // Event filters run before the handlers of the chart's children, so the position is
        // current when a context menu opens.
        addEventFilter(MouseEvent.MOUSE_MOVED, e -> mouse = new Point2D(e.getX(), e.getY()));
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> mouse = new Point2D(e.getX(), e.getY()));
    }

    public ProcessorBase getDisplay()
    {
        return display;
    }

    /** Where the mouse was last over the chart, in the chart's coordinates. */
    public Point2D getMousePosition()
    {
        return mouse;
    }

    /** The spectrum shown, or null. */
    public Spectrum getSpectrum()
    {
        return processor.getSession().getSpectrum();
    }

    /** The points shown, from the viewport's ppm range. */
    public Range getPointRange()
    {
        Spectrum s = getSpectrum();
        // The upper end is at least 1, so a one-point spectrum still gives a range of width 1.
        Range all = new Range(0, Math.max(1, s.getSize() - 1)), ppm = display.getViewport().getRange();
        Range shown = new Range(s.convert(Unit.PPM, Unit.PTS, ppm.getLower()), s.convert(Unit.PPM, Unit.PTS, ppm.getUpper())).intersect(all);
        // Falls back to the whole spectrum when the viewport lies outside it or spans less than
        // one point. For example, a viewport that converts to points 10.2 to 10.8 has width 0.6,
        // so the whole spectrum is shown.
        return shown == null || shown.width() < 1 ? all : shown;
    }

    public double toPixelX(double points)
    {
        Range r = getPointRange();
        // Maps the range's lower point to the left margin and its upper point to the right margin.
        // On an 848-pixel-wide chart showing points 0 to 1000, point 500 maps to 24 + 0.5 × 800 =
        // 424.
        return MARGIN + (points - r.getLower()) / r.width() * (getWidth() - 2 * MARGIN);
    }

    /**
     * The point at the pixel.
     * @param clamp whether a pixel beside the plot area gives the nearest point shown
     */
    public double toDataX(double pixelX, boolean clamp)
    {
        Range r = getPointRange();
        // Inverse of toPixelX. The divisor is held at 1 or more, so a chart narrower than both
        // margins does not divide by zero or by a negative width.
        double points = r.getLower() + (pixelX - MARGIN) / Math.max(1, getWidth() - 2 * MARGIN) * r.width();
        return clamp ? r.clamp(points) : points;
    }

    public double toPixelY(double value)
    {
        // Pixel y grows downward, so the low end of the value range lands on the bottom margin and
        // the high end on the top margin.
        return getHeight() - MARGIN - (value - values.getLower()) / values.width() * (getHeight() - 2 * MARGIN);
    }

    @Override
    public void addLayer(LayerBase layer)
    {
        layers.add(layer);
        // Redraws at once so the new layer shows.
        refresh(false);
    }

    @Override
    public void refresh(boolean full)
    {
        // Canvas drawing must happen on the JavaFX thread; calls from other threads are passed to
        // it.
        if (Platform.isFxApplicationThread())
            redraw();
        else
            UiThread.run(this::redraw);
    }

    private void redraw()
    {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        Spectrum s = getSpectrum();
        // The white fill clears the previous frame even when nothing more is drawn, which happens
        // with no spectrum or with a chart less than three margins wide or high.
        if (s == null || getWidth() < 3 * MARGIN || getHeight() < 3 * MARGIN)
            return;
        Range r = getPointRange();
        // min starts at 0 and max at a tiny positive value, so the y range always includes zero
        // and has a nonzero height, even for all-zero data.
        double min = 0, max = 1e-12;
        // Scans only the whole points inside the range, starting at the first integer at or above
        // its lower end.
        for (int i = (int) Math.ceil(r.getLower()); i <= r.getUpper(); i++) {
            min = Math.min(min, s.getData()[i]);
            max = Math.max(max, s.getData()[i]);
        }
        // Passes 5% of the range's height to extend at each end; for example, data from −2 to 18
        // give −1 and 1.
        values = new Range(min, max).extend(-0.05 * (max - min), 0.05 * (max - min));
        // The overlays are copied and sorted by layer order. The plots of added layers are
        // appended unsorted after them, so they are drawn last and on top.
        List<LineBase> lines = new ArrayList<>(display.getOverlays());
        lines.sort(Comparator.comparingInt(LayerOrder::getOrder));
        layers.forEach(layer -> lines.addAll(layer.getPlots()));
        for (LineBase line : lines) {
            // A line that returns no curve, such as a layer that only paints marks, skips curve
            // drawing.
            Curve curve = line.isShown() ? line.getCurve(r) : null;
            if (curve != null)
                drawCurve(g, curve, line.getColor(Color.BLACK));
            // Each line's marks are painted right after its curve, so a later line covers both.
            if (line.isShown() && line instanceof BaseLayer)
                ((BaseLayer) line).paint(g, this);
        }
    }

    /** Draws the curve over the points shown. */
    public void drawCurve(GraphicsContext g, Curve curve, Color color)
    {
        Range r = getPointRange();
        // Aims for about two samples per pixel, kept between 0.001 and 1 point. For example, 4000
        // points over 800 pixels gives 2.5, which is capped to 1, while 200 points over 800 pixels
        // gives 0.125.
        double step = Math.min(1, Math.max(r.width() / getWidth() / 2, 1e-3));
        g.setStroke(color);
        g.setLineWidth(1);
        g.beginPath();
        // The path starts at the range's lower end, and the loop may stop short of the upper end
        // by less than one step.
        g.moveTo(toPixelX(r.getLower()), toPixelY(curve.valueAt(r.getLower())));
        for (double x = r.getLower() + step; x <= r.getUpper(); x += step)
            g.lineTo(toPixelX(x), toPixelY(curve.valueAt(x)));
        g.stroke();
    }
}
