package bratenia.ccma.ui.legend.widget;

import bratenia.ccma.application.SketchBook;
import bratenia.ccma.core.app.action.CommandHistory;
import bratenia.ccma.ui.legend.context.WidgetContext;
import bratenia.ccma.ui.legend.display.DisplayContext;
import bratenia.ccma.ui.legend.figure.FigureContext;
import bratenia.utils.task.Task;

/**
 * A document widget: its contexts, the tool it belongs to and the tasks it runs.
 */
public abstract class ContextWidget
{
    /** The tools a widget belongs to. */
    public enum Module
    {
        PROFILER("Profiler"), PROCESSOR("Processor");

        private final String name;

        Module(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private final SketchBook sketchBook;
    private final CommandHistory runner = new CommandHistory(c -> { });

    protected ContextWidget(SketchBook sketchBook)
    {
        this.sketchBook = sketchBook;
    }

    public abstract WidgetContext getWidgetContext();

    public abstract DisplayContext getDisplayContext();

    public abstract FigureContext getFigureContext();

    public Module getModule()
    {
        return sketchBook.getModule();
    }

    /** Runs the task in the background, or on the FX thread if it asks for it. */
    public void execute(Task task)
    {
        runner.execute(task);
    }
}
