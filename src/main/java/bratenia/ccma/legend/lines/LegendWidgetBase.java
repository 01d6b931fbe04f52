/*
 * Base for legend widgets whose widget, display and figure contexts are all the single
 * LegendContext that a subclass returns from getContext(). Each override forwards to that method,
 * which compiles only because a LegendContext is also a DisplayContext and a FigureContext.
 */
package bratenia.ccma.legend.lines;

import bratenia.ccma.application.SketchBook;
import bratenia.ccma.ui.legend.context.WidgetContext;
import bratenia.ccma.ui.legend.display.DisplayContext;
import bratenia.ccma.ui.legend.figure.FigureContext;
import bratenia.ccma.ui.legend.widget.ContextWidget;

public abstract class LegendWidgetBase extends ContextWidget
{
    public LegendWidgetBase(SketchBook sketchBook)
    {
        super(sketchBook);
    }

    public abstract LegendContext getContext();

    @Override
    public WidgetContext getWidgetContext()
    {
        return getContext();
    }

    @Override
    public DisplayContext getDisplayContext()
    {
        return getContext();
    }

    @Override
    public FigureContext getFigureContext()
    {
        return getContext();
    }
}
