package bratenia.ccma.ui.legend.context;

import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.ui.legend.display.DisplayContext;
import bratenia.ccma.ui.legend.figure.FigureContext;

/**
 * The observable state behind a document widget, which its display and its figure read.
 */
public abstract class WidgetContext extends ObservableModel implements DisplayContext, FigureContext
{
}
