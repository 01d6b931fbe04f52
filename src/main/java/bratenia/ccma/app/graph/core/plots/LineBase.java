package bratenia.ccma.app.graph.core.plots;

import bratenia.ccma.app.graph.core.Plot;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.legend.lines.LineListener;
import bratenia.ccma.legend.lines.LineListenerAdapter;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.overlay.OverlayHost;
import bratenia.utils.fx.UiThread;
import bratenia.utils.range.Range;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * A line of a plot: a curve over the reference spectrum's points, with a key that names it in the legend's line
 * model, which gives its colour and visibility.
 */
public abstract class LineBase
{
    private final OverlayHost host;
    private final Set<String> disabledBy = new HashSet<>();
    private final LineListener legendListener;
    private boolean visible;
    private Object key;

    protected LineBase(OverlayHost host)
    {
        this.host = host;
        legendListener = new LineListenerAdapter()
        {
            @Override
            public void colorChanged(Object line, Object owner, Color newColor)
            {
                if (Objects.equals(line, key))
                    refresh();
            }

            @Override
            public void visibilityChanged(Object line, Object owner, boolean newVisibility)
            {
                if (Objects.equals(line, key))
                    refresh();
            }
        };
        lines().addLineListener(null, legendListener);
    }

    /** The curve of the line over the reference spectrum's points; bounds may limit the part needed. */
    public abstract Curve getCurve(Range bounds);

    protected OverlayHost getHost()
    {
        return host;
    }

    private LineModel lines()
    {
        return host.getController().getLineModel();
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setKey(Object key)
    {
        this.key = key;
    }

    public Object getKey()
    {
        return key;
    }

    /** Disables the line for the reason given, or no longer; a disabled line is not drawn. */
    public void setDisabled(boolean disabled, String reason)
    {
        if (disabled)
            disabledBy.add(reason);
        else
            disabledBy.remove(reason);
    }

    public boolean isDisabled()
    {
        return !disabledBy.isEmpty();
    }

    /** Whether the plot draws the line: visible, enabled and, if the legend lists it, shown there. */
    public boolean isShown()
    {
        return visible && !isDisabled() && (key == null || !lines().containsLine(key) || lines().isVisible(key));
    }

    /** The line's colour in the legend, or the fallback if the legend doesn't list it. */
    public Color getColor(Color fallback)
    {
        return key != null && lines().containsLine(key) ? lines().getColor(key) : fallback;
    }

    /** Draws the plot again with the line as it is now. */
    public void refresh()
    {
        Plot plot = host.getPlot();
        if (plot != null)
            UiThread.run(() -> plot.refresh(false));
    }

    public void dispose()
    {
        lines().removeLineListener(legendListener);
    }
}
