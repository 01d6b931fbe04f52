package bratenia.ccma.app.graph.core;

import bratenia.ccma.legend.lines.LegendContext;

/**
 * A widget whose legend lists the lines of its context's line model.
 */
public interface LegendHost
{
    LegendContext getContext();
}
