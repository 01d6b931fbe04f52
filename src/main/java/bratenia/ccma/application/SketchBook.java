package bratenia.ccma.application;

import bratenia.ccma.ui.legend.widget.ContextWidget;

/**
 * Where a document widget lives: the tool whose window holds it.
 */
public final class SketchBook
{
    private final ContextWidget.Module module;

    public SketchBook(ContextWidget.Module module)
    {
        this.module = module;
    }

    public ContextWidget.Module getModule()
    {
        return module;
    }
}
