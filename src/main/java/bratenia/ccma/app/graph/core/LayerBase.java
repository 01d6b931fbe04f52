package bratenia.ccma.app.graph.core;

import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.view.base.selection.Selection;
import bratenia.ccma.overlay.OverlayHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A layer of a plot: the lines it draws, its selection, and whether it is busy (a busy layer is not drawn).
 */
public class LayerBase
{
    private final OverlayHost host;
    private final List<LineBase> plots = new ArrayList<>();
    private final Set<String> busyKeys = new HashSet<>();
    private final Selection selection = new Selection();

    public LayerBase(OverlayHost host)
    {
        this.host = host;
    }

    /** The lines of the layer, in drawing order. */
    public List<LineBase> getPlots()
    {
        return plots;
    }

    public Selection getSelection()
    {
        return selection;
    }

    /** Marks the layer busy for the reason (key) given, or no longer; it is drawn again once no reason is left. */
    public void setBusy(boolean busy, String key)
    {
        if (busy ? busyKeys.add(key) : busyKeys.remove(key) && busyKeys.isEmpty())
            invalidate();
    }

    public boolean isBusy()
    {
        return !busyKeys.isEmpty();
    }

    /** Asks the plot to draw the layer again. */
    public void invalidate()
    {
        Plot plot = host.getPlot();
        if (plot != null)
            plot.refresh(false);
    }

    /** The spectra the layer shows: the reference spectrum, if there is one. The list is the caller's. */
    protected List<Spectrum> getSpectra()
    {
        List<Spectrum> spectra = new ArrayList<>();
        if (host.getController().getReference() != null)
            spectra.add(host.getController().getReference());
        return spectra;
    }

    public void dispose()
    {
        plots.clear();
    }
}
