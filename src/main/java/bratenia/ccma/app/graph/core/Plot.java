package bratenia.ccma.app.graph.core;

/**
 * A plot that draws layers of lines.
 */
public interface Plot
{
    /** Draws the plot again; full also recomputes the lines it makes itself. */
    void refresh(boolean full);

    /** Draws the layer's lines too, over the plot's own. */
    void addLayer(LayerBase layer);
}
