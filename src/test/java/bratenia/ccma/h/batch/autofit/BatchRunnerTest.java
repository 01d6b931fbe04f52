package bratenia.ccma.h.batch.autofit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.ui.controls.ListPanel;
import bratenia.ccma.common.ui.layout.DisplayItem;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.h.batch.autofit.BatchRunner.BatchMode;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch items of the Profiler as a user runs them: the wizard filled in and finished, then the files changed.
 */
class BatchRunnerTest
{
    /** A Profiler window with a session; its commands run on threads of their own, as the window's history does. */
    static final class Host implements BatchContext
    {
        final ProfileSession session = new ProfileSession();
        final List<Thread> running = new ArrayList<>();
        Stage stage;

        @Override
        public void execute(Command command)
        {
            Thread t = new Thread(command);
            running.add(t);
            t.start();
        }

        @Override
        public ProfileSession getSession()
        {
            return session;
        }

        @Override
        public CompoundTableView getCompoundTable()
        {
            return null;
        }

        @Override
        public CompoundTableView getCompoundView()
        {
            return null;
        }

        @Override
        public void runLater(Runnable work)
        {
            UiThread.runLater(work);
        }

        @Override
        public Window getOwnerWindow()
        {
            return stage;
        }

        @Override
        public ChooserContext getChooserSettings()
        {
            return new ChooserContext(Path.of(System.getProperty("java.io.tmpdir")));
        }

        @Override
        public StatusBar getStatusBar()
        {
            return new StatusBar();
        }
    }

    @TempDir
    Path dir;
    private Host host;

    @BeforeAll
    static void startFx()
    {
        try {
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindow()
    {
        host = new Host();
        fx(() -> {
            host.stage = new Stage();
            host.stage.setScene(new Scene(new BorderPane(), 300, 200));
            host.stage.show();
            return null;
        });
    }

    @AfterEach
    void closeWindows()
    {
        fx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    static <T> T fx(Callable<T> work)
    {
        AtomicReference<T> result = new AtomicReference<>();
        UiThread.runAndWait(() -> {
            try {
                result.set(work.call());
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500; i++) {
            if (fx(condition::getAsBoolean))
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Copies of the sample; with profile false they hold its spectrum only. */
    private List<Path> files(int n, boolean profile) throws Exception
    {
        CnxContents sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Path f = dir.resolve("s" + i + ".cnx");
            CnxReader.write(f, new CnxContents(sample.getSpectrumData(), profile ? sample.getClusterModel() : null));
            files.add(f);
        }
        return files;
    }

    private static ClusterModel profile(Path file)
    {
        return CnxReader.read(file).getClusterModel();
    }

    private static ClusterId id(ClusterModel m, String name)
    {
        return m.getCompounds().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The wizard's window once it is shown. */
    private static Stage wizard(String title) throws InterruptedException
    {
        AtomicReference<Stage> found = new AtomicReference<>();
        waitFor("the wizard " + title, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing() && ((Stage) w).getScene() != null)
                    found.set((Stage) w);
            return found.get() != null;
        });
        return found.get();
    }

    private static <T extends Node> List<T> find(Stage stage, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        collect(stage.getScene().getRoot(), type, found);
        return found;
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found)
    {
        if (type.isInstance(node) && node.isVisible())
            found.add(type.cast(node));
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
                collect(child, type, found);
    }

    private static Button button(Stage stage, String text)
    {
        return find(stage, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Waits until the button can be pressed, then presses it. */
    private static void press(Stage stage, String text) throws InterruptedException
    {
        waitFor(text + " enabled", () -> !button(stage, text).isDisabled());
        fx(() -> {
            button(stage, text).fire();
            return null;
        });
    }

    private static void choose(Stage stage, int selector, List<Path> files)
    {
        fx(() -> {
            find(stage, FileSelector.class).get(selector).setChosen(files);
            return null;
        });
    }

    /** Ticks the compounds of the names in the step's list. */
    @SuppressWarnings("unchecked")
    private static void tick(Stage stage, String... names) throws InterruptedException
    {
        waitFor("the compound list", () -> !find(stage, ListView.class).isEmpty());
        fx(() -> {
            ListPanel<Object> panel = find(stage, ListPanel.class).get(0);
            for (Object item : find(stage, ListView.class).get(0).getItems())
                if (List.of(names).contains(((DisplayItem) item).getDisplayName()))
                    panel.getSelection().add(item);
            return null;
        });
    }

    private BatchRunner start(BatchMode mode)
    {
        BatchRunner runner = new BatchRunner(host, mode);
        fx(() -> {
            host.execute(runner);
            return null;
        });
        return runner;
    }

    private void finish(Stage stage) throws InterruptedException
    {
        press(stage, "Finish");
        for (Thread t : host.running)
            t.join(20000);
    }

    @Test
    void editStarsTheChosenCompoundsInEachFile() throws Exception
    {
        List<Path> files = files(3, true);
        BatchRunner runner = start(BatchMode.EDIT);
        Stage w = wizard(Messages.batchEditWizardTitle$);
        assertTrue(fx(() -> button(w, "Next >").isDisabled()), "no files chosen: the step cannot go on");
        choose(w, 0, files);
        press(w, "Next >");
        press(w, "Next >");
        press(w, "Next >");
        tick(w, "Alanine", "Citrate");
        press(w, "Next >");
        finish(w);
        for (Path f : files) {
            ClusterModel m = profile(f);
            assertTrue(m.getState(id(m, "Alanine")).isStarred());
            assertTrue(m.getState(id(m, "Citrate")).isStarred());
            assertFalse(m.getState(id(m, "Glucose")).isStarred());
            assertTrue(runner.getReport().contains(f.toString()), "the report lists " + f);
        }
    }
}
