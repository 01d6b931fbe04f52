/*
 * Gives each legend context its own LineModel, created along with the context and returned as the
 * same instance on every call.
 */
package bratenia.ccma.legend.lines;

import bratenia.ccma.ui.legend.context.WidgetContext;

public abstract class LegendContext extends WidgetContext
{
    public static final Object marker = new Object();
    private final LineModel lineModel = new LineModel();

    public final LineModel getLineModel()
    {
        return lineModel;
    }
}
