/*
 * Draws the session's spectrum and its derived lines on a Canvas that follows the pane's size.
 * update recomputes the sum and selection lines from the cluster model and fixes the ppm range;
 * redraw then converts that range to a point window, scales every line to one shared vertical
 * range and strokes them. The session's cluster events and any preference change call update,
 * while resizing and layer changes call only redraw. dispose removes both listeners. Each redraw
 * records which layer lines it drew in shownLines, so their colours and the legend can be matched
 * by position.
 */
package bratenia.ccma.profiler2;

import bratenia.ccma.app.graph.core.LayerBase;
import bratenia.ccma.app.graph.core.Plot;
import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.application.settings.ColorChooser;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler2.clusters.ProfilerListener;
import bratenia.ccma.profiler2.clusters.ProfilerListenerBase;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * The Profiler's spectrum plot: the spectrum, the sum line of the profiled compounds, the subtraction line (the
 * spectrum less the sum) and the selected compounds' line, on a ppm axis that runs from right to left. Colours,
 * visibility and the initial zoom follow the preferences. The lines of the layers added (the overlays) are drawn over
 * them, in their legend colours.
 */
public final class SpectrumPlot extends Pane implements Plot
{
    /**
     * Pixel margin on every side; redraw draws no lines while the canvas is narrower or lower than
     * twice this, 48 pixels.
     */
    private static final double MARGIN = 24;

    private final ProfileSession session;
    private final Canvas canvas = new Canvas();
    private final ProfilerListenerBase sessionListener;
    /**
     * Any preference change, whatever its key, triggers a full update.
     */
    private final ColorChooser preferenceListener = key -> update();
    /**
     * Both arrays have one value per spectrum point and are rebuilt by each update; they are null
     * until update runs with a spectrum.
     */
    private double[] sumLine;
    private double[] selectionLine;
    /**
     * The range fixed by the last update; redraw and toPixelX read only this one, so zoom changes
     * take effect through update.
     */
    private Range ppm;
    private Range zoom;
    private final List<LayerBase> layers = new ArrayList<>();
    private final List<LineBase> shownLines = new ArrayList<>();

    public SpectrumPlot(ProfileSession session)
    {
        this.session = session;
        getChildren().add(canvas);
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        // Resizing redraws with the current lines without recomputing them.
        canvas.widthProperty().addListener(o -> redraw());
        canvas.heightProperty().addListener(o -> redraw());
        setMinSize(200, 150);
        sessionListener = new ProfilerListener()
        {
            @Override
            public void clustersChanged()
            {
                update();
            }

            @Override
            public void selectionChanged()
            {
                update();
            }

            @Override
            public void clusterChanged(ClusterId id, boolean singleClusterChange)
            {
                update();
            }
        };
        session.getClusterSet().addListener(sessionListener);
        Preferences.addListener(preferenceListener);
    }

    public void dispose()
    {
        session.getClusterSet().removeListener(sessionListener);
        Preferences.removeListener(preferenceListener);
    }

    @Override
    public void addLayer(LayerBase layer)
    {
        layers.add(layer);
        // A new layer is drawn at once, without recomputing the session's lines.
        redraw();
    }

    @Override
    public void refresh(boolean full)
    {
        if (full)
            update();
        else
            redraw();
    }

    /** The layers' lines drawn the last time, in drawing order. */
    public List<LineBase> getShownLines()
    {
        // Returns a copy, so callers cannot change the list that redraw uses.
        return new ArrayList<>(shownLines);
    }

    /** Shows the ppm range; null shows the range of {@link #getPpmRange()} again. */
    public void setZoom(Range ppm)
    {
        zoom = ppm;
        update();
    }

    /** The ppm range shown: the zoom set, else the initial zoom of the preferences if it is on, else the whole spectrum. */
    public Range getPpmRange()
    {
        Spectrum s = session.getSpectrum();
        if (zoom != null)
            return zoom;
        if (Preferences.getBoolean("profiler.initial.zoom.enabled"))
            return new Range(Preferences.getDouble("profiler.initial.zoom.left"), Preferences.getDouble("profiler.initial.zoom.right"));
        // Without a spectrum the range is Range.DEFAULT; otherwise it spans the ppm of the first
        // and last point.
        return s == null ? Range.DEFAULT : new Range(s.toPpm(0), s.toPpm(s.getSize() - 1));
    }

    /** The sum of the profiled compounds' lines, in points, or null without a spectrum. */
    public double[] getSumLine()
    {
        return sumLine;
    }

    /** Recomputes the lines from the session and draws them. */
    public void update()
    {
        Spectrum s = session.getSpectrum();
        ClusterModel model = session.getClusterModel();
        // Fresh arrays each time, so lines from compounds since hidden or removed do not linger.
        sumLine = s == null ? null : new double[s.getSize()];
        selectionLine = s == null ? null : new double[s.getSize()];
        if (s != null && model != null)
            for (ClusterId id : model.getCompounds()) {
                Compound c = session.getClusterSet().getCompound(id);
                // Compounds the cluster set can't place, and hidden ones, add nothing to either
                // line.
                if (c == null || model.getState(id).isHidden())
                    continue;
                // Passes false for the flag LinearSystem calls includeExcluded, whereas
                // SpectrumFit builds its sum with true, so the two sums can differ.
                BaselineModel line = new BaselineModel(c, s, null, false);
                line.apply(false, new double[][] { sumLine });
                if (session.getSelectedClusterIds().contains(id))
                    line.apply(false, new double[][] { selectionLine });
            }
        ppm = getPpmRange();
        redraw();
    }

    private void redraw()
    {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, w, h);
        // Cleared before the early return, so after a skipped draw getShownLines is empty.
        shownLines.clear();
        Spectrum s = session.getSpectrum();
        if (s == null || sumLine == null || w < 2 * MARGIN || h < 2 * MARGIN)
            return;
        double[] data = s.getData(), sub = new double[data.length];
        for (int i = 0; i < data.length; i++)
            sub[i] = data[i] - sumLine[i];
        // The upper ppm end gives the first point and the lower end the last, clamped to the data;
        // floor and ceil widen the window by any partial point, and a range outside the spectrum
        // leaves from above to, so no line is drawn.
        int from = (int) Math.max(0, Math.floor(s.convert(Unit.PPM, Unit.PTS, ppm.getUpper())));
        int to = (int) Math.min(data.length - 1, Math.ceil(s.convert(Unit.PPM, Unit.PTS, ppm.getLower())));
        List<double[]> overlays = new ArrayList<>();
        for (LayerBase layer : layers)
            for (LineBase line : layer.isBusy() ? List.<LineBase>of() : layer.getPlots())
                if (line.isShown()) {
                    double[] values = new double[data.length];
                    // Each shown line is evaluated only within the point window, for the current
                    // ppm range; the other points stay zero.
                    Curve curve = line.getCurve(ppm);
                    for (int i = from; i <= to; i++)
                        values[i] = curve.evaluate(i);
                    shownLines.add(line);
                    overlays.add(values);
                }
        // Starting max at 1e-12 and min at 0 keeps zero inside the scale and max - min positive,
        // even for all-zero data, so stroke never divides by zero.
        double max = 1e-12, min = 0;
        for (int i = from; i <= to; i++) {
            // The selection line is not included in the scale.
            max = Math.max(max, Math.max(data[i], sumLine[i]));
            min = Math.min(min, sub[i]);
            for (double[] values : overlays) {
                max = Math.max(max, values[i]);
                min = Math.min(min, values[i]);
            }
        }
        g.setStroke(Color.GRAY);
        g.strokeLine(MARGIN, h - MARGIN, w - MARGIN, h - MARGIN);
        g.setFill(Color.BLACK);
        // Labels start at the first whole ppm and step by the rounded tenth of the width, at least
        // 1; a 0.5 to 40.5 range steps by 4: 1, 5, 9, and on to 37.
        for (double t = Math.ceil(ppm.getLower()); t <= ppm.getUpper(); t += Math.max(1, Math.round(ppm.width() / 10)))
            g.fillText(String.format("%.0f", t), toPixelX(t, w) - 4, h - MARGIN / 4);
        // Drawing order puts spectrum, subtraction line and sum line under the selection line, and
        // the overlays on top of all.
        draw(g, s, data, from, to, min, max, "profiler.show.specline", "profiler.color.spectrum");
        draw(g, s, sub, from, to, min, max, "profiler.show.subline", "profiler.color.subline");
        draw(g, s, sumLine, from, to, min, max, "profiler.show.sumline", "profiler.color.sumline");
        if (!session.getSelectedClusterIds().isEmpty())
            draw(g, s, selectionLine, from, to, min, max, null, "profiler.color.selectline");
        for (int k = 0; k < overlays.size(); k++) {
            // Index k matches shownLines because both lists were appended together; the line's own
            // colour falls back to the overlay preference colour.
            g.setStroke(shownLines.get(k).getColor(Preferences.getColor("profiler.color.overlaylines")));
            stroke(g, s, overlays.get(k), from, to, min, max);
        }
    }

    /** The x pixel of a ppm value: high ppm on the left. */
    private double toPixelX(double value, double w)
    {
        // With ppm 0 to 10 and w = 548, the drawable width is 500: 10 ppm maps to 24, 5 to 274 and
        // 0 to 524.
        return MARGIN + (ppm.getUpper() - value) / ppm.width() * (w - 2 * MARGIN);
    }

    private void draw(GraphicsContext g, Spectrum s, double[] line, int from, int to, double min, double max, String showKey, String colorKey)
    {
        // A null key, as for the selection line, means the line is always drawn.
        if (showKey != null && !Preferences.getBoolean(showKey))
            return;
        g.setStroke(Preferences.getColor(colorKey));
        stroke(g, s, line, from, to, min, max);
    }

    private void stroke(GraphicsContext g, Spectrum s, double[] line, int from, int to, double min, double max)
    {
        double w = canvas.getWidth(), h = canvas.getHeight();
        g.beginPath();
        for (int i = from; i <= to; i++) {
            // min maps to the bottom margin and max to the top: with h = 248, min gives y = 224
            // and max gives y = 24.
            double y = h - MARGIN - (line[i] - min) / (max - min) * (h - 2 * MARGIN);
            // The first point starts the path; every later point extends it.
            if (i == from)
                g.moveTo(toPixelX(s.toPpm(i), w), y);
            else
                g.lineTo(toPixelX(s.toPpm(i), w), y);
        }
        g.stroke();
    }
}
