package bratenia.ccma.processor;

import bratenia.ccma.application.SketchBook;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.util.PeakOptions;
import bratenia.ccma.overlay.OverlayHost;
import bratenia.ccma.processor.session.ProcessorSession;
import bratenia.ccma.ui.legend.widget.ContextWidget;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.stage.Window;

/**
 * The Processor as its plot, menus and panels see it: the session, the commands run with their undo history, the
 * chart, and the window's status line and lock.
 */
public abstract class ProcessorContext extends OverlayHost
{
    protected ProcessorContext()
    {
        super(new SketchBook(ContextWidget.Module.PROCESSOR));
    }

    public abstract ProcessorSession getSession();

    /** Runs the command; an undoable one goes on the undo history. */
    public abstract void execute(Command command);

    @Override
    public void execute(Task task)
    {
        execute((Command) task);
    }

    public abstract SpectrumChart getChart();

    /** Shows the spectrum under the name. */
    public abstract void open(Spectrum spectrum, String name);

    /** The holder of the spectrum the panels' tasks lock and compute on: the session. */
    public ProcessorSession spectrumHolder()
    {
        return getSession();
    }

    public void runTask(Task task)
    {
        execute(task);
    }

    public abstract PeakOptions options();

    public abstract StatusBar status();

    /** The node that takes the keyboard after a panel's action. */
    public abstract Node focusTarget();

    public abstract ProcessorShell shell();

    public Window parentWindow()
    {
        return shell();
    }

    /** The folder the file choosers start in: the user's home. */
    public Path getWorkingDirectory()
    {
        return Path.of(System.getProperty("user.home"));
    }
}
