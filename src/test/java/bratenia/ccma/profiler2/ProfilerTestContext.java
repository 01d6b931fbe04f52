package bratenia.ccma.profiler2;

import static bratenia.ccma.FxTestSupport.fx;

import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.FxTestSupport;
import bratenia.ccma.core.app.action.CommandHistory;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.command.Command;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** A Profiler window for tests: a session opened from a CNX file, its compound table, and its command history. */
public final class ProfilerTestContext implements BatchContext
{
    /**
     * A relative path, so tests must run with the project root as working directory.
     */
    public static final Path SAMPLE = Path.of("src/main/resources/profiler.cnx");

    private final ProfileSession session = new ProfileSession();
    private final BlockingQueue<Command> ran = new LinkedBlockingQueue<>();
    /**
     * Every command the history has run lands in ran; awaitRun takes them from there.
     */
    private final CommandHistory history = new CommandHistory(ran::add);
    private StatusBar statusBar;
    private final ChooserContext chooser;
    private CompoundTableView table;
    private Stage stage;

    /** Opens the file (its profile too) in a new window. */
    public ProfilerTestContext(Path cnx)
    {
        FxTestSupport.startFx();
        // File choosers start in the directory of the opened file.
        chooser = new ChooserContext(cnx.toAbsolutePath().getParent());
        // The file is read on the calling thread; everything that builds the window runs on the FX
        // thread.
        CnxContents contents = CnxReader.read(cnx);
        fx(() -> {
            statusBar = new StatusBar();
            // Only the file name reaches the session. Exports therefore name the sample
            // profiler.cnx, not its path.
            session.setSpectrum(new Spectrum(contents), cnx.getFileName().toString());
            // The model is null for a file without a profile, and the window then opens with none.
            session.setClusterModel(contents.getClusterModel());
            table = new CompoundTableView(session);
            table.refresh();
            stage = new Stage();
            stage.setScene(new Scene(new BorderPane(table, null, null, statusBar, null)));
            stage.show();
            return null;
        });
    }


    /** The id of the library compound of that name. */
    public static ClusterId id(String name)
    {
        return CompoundLibrary.getInstance().getDefinitions().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    /** Runs the command as the window does and waits until it has run. */
    public void run(Command command) throws InterruptedException
    {
        execute(command);
        awaitRun(command);
    }

    /** Waits until the command has run. */
    public void awaitRun(Command command) throws InterruptedException
    {
        // Each poll waits up to 60 s. Commands other than the awaited one are thrown away, so any
        // of them can no longer be awaited. Awaiting the same command twice fails after 60 s.
        for (Command c = ran.poll(60, TimeUnit.SECONDS); c != command; c = ran.poll(60, TimeUnit.SECONDS))
            if (c == null)
                throw new AssertionError("not run: " + command);
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        // Up to 60 s (1200 × 50 ms). The check after the loop decides, so a condition that comes
        // true on the last poll still passes.
        for (int i = 0; i < 1200 && !fx(done::getAsBoolean); i++)
            Thread.sleep(50);
        if (!fx(done::getAsBoolean))
            throw new AssertionError("timed out");
    }

    public void undo()
    {
        fx(() -> {
            history.undo();
            return null;
        });
    }

    public void redo()
    {
        fx(() -> {
            history.redo();
            return null;
        });
    }

    /** Waits for a shown window whose title starts with the text. */
    public static Stage awaitStage(String title) throws InterruptedException
    {
        for (int i = 0; i < 1200; i++) {
            // Only showing stages are matched, by title prefix. String.valueOf turns a missing
            // title into "null" instead of throwing.
            Stage found = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && String.valueOf(((Stage) w).getTitle()).startsWith(title))
                .map(w -> (Stage) w).findFirst().orElse(null));
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /** The nodes of the type in the window, in scene order. */
    public static <T extends Node> List<T> find(Window window, Class<T> type)
    {
        // The scene graph is walked on the FX thread.
        return fx(() -> FxTestSupport.find(window.getScene().getRoot(), type));
    }

    /** Types the text into the n-th text field of the dialog. */
    public static void type(Window dialog, int field, String text)
    {
        TextField f = find(dialog, TextField.class).get(field);
        fx(() -> {
            f.setText(text);
            return null;
        });
    }

    /** The dialog's button with the text. */
    public static Button button(Window dialog, String text)
    {
        return find(dialog, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Presses the button as the user does. */
    public static void press(Button button)
    {
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** Closes every window. */
    public static void closeAll()
    {
        FxTestSupport.closeWindows();
    }

    @Override
    public void execute(Command command)
    {
        // Runs on the caller's thread, unlike undo and redo, which are moved onto the FX thread.
        history.execute(command);
    }

    @Override
    public ProfileSession getSession()
    {
        return session;
    }

    @Override
    public CompoundTableView getCompoundTable()
    {
        return table;
    }

    @Override
    public CompoundTableView getCompoundView()
    {
        // The table serves as both the compound table and the compound view.
        return table;
    }

    @Override
    public void runLater(Runnable work)
    {
        Platform.runLater(work);
    }

    @Override
    public Window getOwnerWindow()
    {
        return stage;
    }

    @Override
    public ChooserContext getChooserSettings()
    {
        return chooser;
    }

    @Override
    public StatusBar getStatusBar()
    {
        return statusBar;
    }
}
