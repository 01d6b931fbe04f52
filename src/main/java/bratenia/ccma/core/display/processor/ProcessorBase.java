package bratenia.ccma.core.display.processor;

import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;

/**
 * The Processor's display: a chart of the spectrum with the layers (overlays) drawn over it in their order, the
 * viewport that sets the ppm range shown, and a context menu.
 */
public class ProcessorBase extends Control
{
    private final ObservableList<LineBase> overlays = FXCollections.observableArrayList();
    private final Viewport viewport = new Viewport();
    private final SpectrumChart chart;

    public ProcessorBase(ProcessorContext processor)
    {
        chart = new SpectrumChart(processor, this);
        overlays.addListener((ListChangeListener<LineBase>) change -> chart.refresh(false));
    }

    /** Adds the layers; subclasses add theirs after calling this. */
    public void build()
    {
        chart.refresh(false);
    }

    /** The layers, drawn in their {@link bratenia.ccma.core.ui.layers.LayerOrder}. */
    public ObservableList<LineBase> getOverlays()
    {
        return overlays;
    }

    public Viewport getViewport()
    {
        return viewport;
    }

    public SpectrumChart getChart()
    {
        return chart;
    }

    public void dispose()
    {
        overlays.clear();
    }

    @Override
    protected Skin<?> createDefaultSkin()
    {
        return new SkinBase<ProcessorBase>(this)
        {
            {
                getChildren().add(chart);
            }
        };
    }

    /** The ppm range shown; {@link Range#ALL} shows the whole spectrum. */
    public final class Viewport
    {
        private Range range = Range.ALL;

        public Range getRange()
        {
            return range;
        }

        public void setRange(Range range)
        {
            this.range = range;
            chart.refresh(false);
        }
    }
}
