package bratenia.ccma.overlay;

import bratenia.ccma.app.graph.core.LegendHost;
import bratenia.ccma.app.graph.core.Plot;
import bratenia.ccma.application.SketchBook;
import bratenia.ccma.legend.lines.LegendContext;
import bratenia.ccma.legend.lines.LegendWidgetBase;

import javafx.stage.Window;

/**
 * A document widget that draws overlay spectra over its plot and lists them in its legend.
 */
public abstract class OverlayHost extends LegendWidgetBase implements LegendHost
{
    protected OverlayHost(SketchBook sketchBook)
    {
        super(sketchBook);
    }

    public abstract OverlayController getController();

    public abstract OverlayLinesLayer getLinesLayer();

    public abstract Plot getPlot();

    /** The window of the widget, which owns its dialogs. */
    public abstract Window getWindow();

    /** The controller, which holds the legend's line model. */
    @Override
    public LegendContext getContext()
    {
        return getController();
    }

    /** Marks the document modified by a change of its overlays. */
    public void markModified()
    {
        getController().setDirty(true);
    }
}
