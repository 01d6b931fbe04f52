/*
 * Drives the Profiler's batch wizards end to end on a real JavaFX stage. Each test copies the
 * sample CNX file into a temporary folder and starts a BatchRunner, or the profile import action,
 * through a Host that runs each command on a new thread. The test then finds the wizard window by
 * its title, fills its controls by walking the scene graph, and presses Next and Finish. Finally
 * it joins the command threads and reads the files back to see what changed. All UI access goes
 * through fx, which runs work on the FX thread and returns its result, while waitFor polls a
 * condition there for up to about ten seconds. The FX toolkit is started once per class, a small
 * owner stage opens before each test, and every window is hidden after it.
 */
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
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.h.batch.autofit.BatchRunner.BatchMode;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.clusters.actions.data.ImportProfileAction;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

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
        /**
         * Only the alignment test fills this session, loading the sample and selecting Alanine
         * before the runner starts.
         */
        final ProfileSession session = new ProfileSession();
        /**
         * Threads started by execute, which finish and the cancel tests join so that the files are
         * written before they are read back.
         */
        final List<Thread> running = new ArrayList<>();
        Stage stage;

        @Override
        public void execute(Command command)
        {
            // Each command gets its own thread, so the test thread stays free to drive the wizard
            // the command opens.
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
            // No compound table exists in this host, so both table getters return null.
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
            // A new chooser context on the system temp folder; the tests set files on the
            // selectors directly through setChosen.
            return new ChooserContext(Path.of(System.getProperty("java.io.tmpdir")));
        }

        @Override
        public StatusBar getStatusBar()
        {
            // A new status bar on each call, placed in no scene here.
            return new StatusBar();
        }
    }

    @TempDir
    Path dir;
    private Host host;

    @BeforeAll
    static void startFx()
    {
        // Platform.startup may run only once per JVM and throws IllegalStateException after that,
        // which is ignored when another test class started it first.
        try {
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Without this, hiding every window after a test could shut the FX toolkit down, and later
        // tests could no longer show a stage.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void openWindow()
    {
        // A new host per test gives an empty session and an empty thread list.
        host = new Host();
        fx(() -> {
            // The stage is built and shown on the FX thread and serves as the wizards' owner
            // window.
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
            // Copied first because hiding a window removes it from Window.getWindows while the
            // loop would still be walking that list.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /**
     * Runs work on the FX thread through UiThread.runAndWait and returns the value the work set;
     * checked exceptions are wrapped in IllegalStateException so the Callable fits a Runnable.
     */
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
        // Checks the condition on the FX thread up to 500 times, 20 ms apart, so about 10 s in all
        // before it fails naming what it waited for.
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
            // With profile false the cluster model written is null, giving unprofiled files
            // s0.cnx, s1.cnx and so on that share the sample's spectrum.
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
        // Looks the name up in the file's own model, so the id returned is one that model holds.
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
        // Only visible nodes are collected, so controls of hidden steps or options are not picked
        // up; the children of an invisible parent are still walked, and any of them that are
        // visible still count.
        if (type.isInstance(node) && node.isVisible())
            found.add(type.cast(node));
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
                collect(child, type, found);
    }

    private static Button button(Stage stage, String text)
    {
        // orElseThrow fails the lookup when no visible button has that text.
        return find(stage, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Waits until the button can be pressed, then presses it. */
    private static void press(Stage stage, String text) throws InterruptedException
    {
        // The wait matters because the wizard enables its buttons only after work such as scanning
        // files, and Button.fire does nothing on a disabled button.
        waitFor(text + " enabled", () -> !button(stage, text).isDisabled());
        fx(() -> {
            button(stage, text).fire();
            return null;
        });
    }

    /** The message the wizard shows, or "" for none. */
    private static String message(Stage stage)
    {
        // Takes the text of the first visible ValidationPanel in scene order.
        return find(stage, ValidationPanel.class).stream().map(ValidationPanel::getText).findFirst().orElse("");
    }

    private static void choose(Stage stage, int selector, List<Path> files)
    {
        fx(() -> {
            // selector is the index among the visible FileSelectors in scene order: 0 for the
            // sources, and 1 for the targets or the report file in the tests below.
            find(stage, FileSelector.class).get(selector).setChosen(files);
            return null;
        });
    }

    /** Ticks the compounds of the names in the step's list. */
    @SuppressWarnings("unchecked")
    private static void tick(Stage stage, String... names) throws InterruptedException
    {
        // The list fills in later, so the test waits until at least one visible ListView exists.
        waitFor("the compound list", () -> !find(stage, ListView.class).isEmpty());
        fx(() -> {
            ListPanel<Object> panel = find(stage, ListPanel.class).get(0);
            // Items are matched on their DisplayItem display name and added to the first
            // ListPanel's selection; names that are not in the list are skipped.
            for (Object item : find(stage, ListView.class).get(0).getItems())
                if (List.of(names).contains(((DisplayItem) item).getDisplayName()))
                    panel.getSelection().add(item);
            return null;
        });
    }

    private BatchRunner start(BatchMode mode)
    {
        // execute is called on the FX thread, as a menu action would be, while the runner itself
        // runs on a new host thread.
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
        // Each join waits up to 20 s; if one times out, the test goes on and fails on the files
        // instead.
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
        // After the three Next presses the compound list is shown; only Alanine and Citrate are
        // ticked, so Glucose must stay unstarred.
        tick(w, "Alanine", "Citrate");
        press(w, "Next >");
        finish(w);
        for (Path f : files) {
            ClusterModel m = profile(f);
            assertTrue(m.getState(id(m, "Alanine")).isStarred());
            assertTrue(m.getState(id(m, "Citrate")).isStarred());
            assertFalse(m.getState(id(m, "Glucose")).isStarred());
            // The report is read after the threads are joined, so it must name every file.
            assertTrue(runner.getReport().contains(f.toString()), "the report lists " + f);
        }
    }

    @Test
    void profileImportAppliesTheSourceProfileToEachTarget() throws Exception
    {
        List<Path> targets = files(2, false);
        CnxContents sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        ClusterModel source = sample.getClusterModel();
        ClusterId alanine = id(source, "Alanine");
        // The source gets a starred Alanine and a phase of 0.02 on its cluster 0, values the
        // unprofiled targets do not have until the import.
        source.getState(alanine).setStarred(true);
        source.setPhase(new ClusterEntry(alanine, 0), ParameterValue.of(0.02, false));
        Path from = dir.resolve("source.cnx");
        CnxReader.write(from, sample);
        BatchRunner runner = start(BatchMode.PROFILE_IMPORT);
        Stage w = wizard("Batch Profile Import");
        choose(w, 0, List.of(from));
        // Selector 0 takes the single source, selector 1 the two targets.
        choose(w, 1, targets);
        press(w, "Next >");
        // Once the wizard has read the source, it preselects all six of its compounds.
        waitFor("all compounds chosen", () -> find(w, ListPanel.class).get(0).getSelection().size() == 6);
        press(w, "Next >");
        finish(w);
        for (Path f : targets) {
            ClusterModel m = profile(f);
            assertEquals(6, m.profiledCount());
            assertTrue(m.getState(id(m, "Alanine")).isStarred());
            // The source's Alanine id is looked up in each target's model, so the import must
            // carry the same cluster ids across.
            assertEquals(0.02, m.getPhase(new ClusterEntry(alanine, 0)).value(), 1e-12);
            assertTrue(runner.getReport().contains(f.toString()));
        }
    }

    @Test
    void alignmentShiftsEachSpectrumSoTheClusterSitsAtThePpm() throws Exception
    {
        List<Path> files = files(2, true);
        CnxContents sample = CnxReader.read(files.get(0));
        ClusterId alanine = id(sample.getClusterModel(), "Alanine");
        fx(() -> {
            host.session.setSpectrum(sample.getSpectrumData(), "sample");
            host.session.setClusterModel(sample.getClusterModel());
            host.session.restoreSelection(Set.of(alanine));
            return null;
        });
        // Alanine's cluster 0 position as the library predicts it, in ppm.
        double predicted = CompoundLibrary.getInstance().load(alanine).getClusterPosition(0);
        BatchRunner runner = start(BatchMode.SPECTRAL_ALIGNMENT);
        Stage w = wizard("Batch Spectral Alignment");
        choose(w, 0, files);
        press(w, "Next >");
        waitFor("the alignment step", () -> !find(w, NumberField.class).isEmpty());
        fx(() -> {
            // Picks the radio button whose label starts with "always", then types 1.5; firing an
            // ActionEvent on the field stands in for pressing Enter.
            find(w, RadioButton.class).stream().filter(r -> r.getText().startsWith("always")).findFirst().orElseThrow().fire();
            NumberField ppm = find(w, NumberField.class).get(0);
            ppm.setText("1.5");
            ppm.fireEvent(new ActionEvent());
            return null;
        });
        press(w, "Next >");
        finish(w);
        for (Path f : files) {
            CnxContents c = CnxReader.read(f);
            // The predicted position plus the stored phase must come to 1.5; for example, if the
            // prediction were 1.45 the phase would be 0.05.
            assertEquals(1.5, predicted + c.getClusterModel().getPhase(new ClusterEntry(alanine, 0)).value(), 1e-9);
            double moved = c.getSpectrumData().getOffset() - sample.getSpectrumData().getOffset();
            // The spectrum offset moves by the same shift in points, (1.5 − predicted) × scale;
            // with the spectrum helper's scale of 682.67 points per ppm, a 0.05 ppm shift would be
            // about 34.1 points.
            assertEquals((1.5 - predicted) * sample.getSpectrumData().getScale(), moved, 1e-6);
            assertTrue(runner.getReport().contains(f.toString()));
        }
    }

    @Test
    void aScaleOfZeroIsRefusedAndOneTypedThenLeftByClickingNextIsApplied() throws Exception
    {
        List<Path> files = files(1, true);
        start(BatchMode.EDIT);
        Stage w = wizard(Messages.batchEditWizardTitle$);
        choose(w, 0, files);
        press(w, "Next >");
        fx(() -> {
            // Chooses concentration scaling and gives the field focus first, so that focus leaving
            // it later can take the typed value in.
            find(w, RadioButton.class).stream().filter(r -> r.getText().equals(Messages.batchEditWiz2scaleConcCheckbox$)).findFirst().orElseThrow().fire();
            find(w, NumberField.class).get(0).requestFocus();
            find(w, NumberField.class).get(0).setText("0");
            return null;
        });
        assertTrue(fx(() -> button(w, "Next >").isDisabled()), "a scale of 0 cannot go on");
        fx(() -> {
            find(w, NumberField.class).get(0).setText("2");
            return null;
        });
        assertFalse(fx(() -> button(w, "Next >").isDisabled()));
        fx(() -> {
            button(w, "Next >").requestFocus(); // as a click on it does before its action
            return null;
        });
        press(w, "Next >");
        press(w, "Next >");
        finish(w);
        // Glucose is checked at 6.0 in the saved file, which shows that the 2 was applied even
        // though it was only left by moving focus to Next.
        assertEquals(6.0, profile(files.get(0)).getConcentration(id(profile(files.get(0)), "Glucose")).value(), 1e-9);
    }

    @Test
    void aNeutralScaleLeftInTheFieldDoesNotHoldBackAnOperationThatIgnoresIt() throws Exception
    {
        List<Path> files = files(1, true);
        start(BatchMode.EDIT);
        Stage w = wizard(Messages.batchEditWizardTitle$);
        choose(w, 0, files);
        press(w, "Next >");
        fx(() -> {
            find(w, RadioButton.class).stream().filter(r -> r.getText().equals(Messages.batchEditWiz2scaleConcCheckbox$)).findFirst().orElseThrow().fire();
            NumberField scale = find(w, NumberField.class).get(0);
            // The 1 is taken in with an ActionEvent; the assertion below expects it to keep Next
            // disabled.
            scale.setText("1");
            scale.fireEvent(new ActionEvent());
            return null;
        });
        assertTrue(fx(() -> button(w, "Next >").isDisabled()), "a scale of 1 changes nothing");
        fx(() -> {
            // Switching to starring must check the step again without the scale field, so Next is
            // enabled even though the field still holds 1.
            find(w, RadioButton.class).stream().filter(r -> r.getText().equals(Messages.batchEditWiz2starCheckbox$)).findFirst().orElseThrow().fire();
            return null;
        });
        assertFalse(fx(() -> button(w, "Next >").isDisabled()), "starring takes no scale");
        press(w, "Next >");
        press(w, "Next >");
        tick(w, "Alanine");
        press(w, "Next >");
        finish(w);
        ClusterModel m = profile(files.get(0));
        assertTrue(m.getState(id(m, "Alanine")).isStarred());
    }

    @Test
    void aSecondSourceWithoutAProfileDoesNotKeepTheFirstOnesProfile() throws Exception
    {
        Path profiled = files(1, true).get(0);
        Path plain = dir.resolve("plain.cnx");
        CnxReader.write(plain, new CnxContents(CnxReader.read(profiled).getSpectrumData(), null));
        // The import action is a Command that is also a Task, which the cast at the end relies on
        // to check that it was cancelled.
        Command action = ImportProfileAction.create(host, null);
        fx(() -> {
            host.execute(action);
            return null;
        });
        Stage w = wizard("Import Profile");
        choose(w, 0, List.of(profiled));
        // Next enables once the profiled file has been read, so its profile is known before the
        // plain file replaces it.
        waitFor("the profile read", () -> !button(w, "Next >").isDisabled());
        choose(w, 0, List.of(plain));
        // The messages shown while a file is scanned or read, plus none at all; any other message
        // means the reading is over.
        List<String> reading = List.of("", Messages.batchEditWiz1ScanningDelayMsg$, Messages.batchEditWiz2ReadingProfiledDelayMsg$);
        waitFor("the second file read", () -> !reading.contains(message(w)));
        // The plain file has no profile, so the first file's profile must not linger and the
        // wizard shows NO_PROFILE_MSG.
        assertEquals(ImportProfileAction.NO_PROFILE_MSG, fx(() -> message(w)));
        assertTrue(fx(() -> button(w, "Next >").isDisabled()), "the wizard cannot go on without a profile");
        press(w, "Cancel");
        for (Thread t : host.running)
            t.join(20000);
        assertTrue(((Task) action).isCancelled());
    }

    @Test
    void cancellingMidRunLeavesTheUntouchedFilesAsTheyWere() throws Exception
    {
        // Twelve files give the run enough work that it can be cancelled after the first save but
        // before the last.
        List<Path> files = files(12, true);
        // All the copies are written from the same contents, so one snapshot of the first serves
        // as the "before" for each file.
        byte[] before = Files.readAllBytes(files.get(0));
        start(BatchMode.EDIT);
        Stage w = wizard(Messages.batchEditWizardTitle$);
        choose(w, 0, files);
        press(w, "Next >");
        press(w, "Next >");
        press(w, "Next >");
        tick(w, "Alanine");
        press(w, "Next >");
        press(w, "Finish");
        // Waits until the first file's bytes change, which shows the run has begun saving; a read
        // that fails during a write counts as not yet.
        waitFor("the first file saved", () -> {
            try {
                return !java.util.Arrays.equals(before, Files.readAllBytes(files.get(0)));
            }
            catch (java.io.IOException e) {
                return false;
            }
        });
        // Presses Cancel in any stage opened during the run, leaving the finished wizard and the
        // owner stage alone.
        fx(() -> {
            for (Window win : Window.getWindows())
                if (win.isShowing() && win != w && win != host.stage && win instanceof Stage)
                    find((Stage) win, Button.class).stream().filter(b -> b.getText().equals("Cancel")).forEach(Button::fire);
            return null;
        });
        for (Thread t : host.running)
            t.join(20000);
        int changed = 0;
        // Each file must either have Alanine starred or be unchanged byte for byte; at least one
        // but not all changed shows the run stopped part way.
        for (Path f : files) {
            boolean starred = profile(f).getState(id(profile(f), "Alanine")).isStarred();
            if (starred)
                changed++;
            else
                assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(f)), f + " is as it was");
        }
        assertTrue(changed >= 1 && changed < files.size(), changed + " of " + files.size() + " files changed");
    }

    @Test
    void concentrationFitFitsEachFile() throws Exception
    {
        List<Path> files = files(2, true);
        ClusterModel truth = profile(files.get(0));
        for (Path f : files) {
            CnxContents c = CnxReader.read(f);
            // Every concentration drops to 0.1, so the fit has to bring each one back to within
            // 10% of the sample's value.
            c.getClusterModel().getCompounds().forEach(id -> c.getClusterModel().setConcentration(id, bratenia.ccma.core.units.Concentration.of(0.1)));
            CnxReader.write(f, c);
        }
        BatchRunner runner = start(BatchMode.CONCENTRATION_FIT);
        Stage w = wizard("Batch Concentration Optimizer");
        choose(w, 0, files);
        press(w, "Next >");
        press(w, "Next >");
        press(w, "Next >");
        finish(w);
        for (Path f : files) {
            ClusterModel m = profile(f);
            for (ClusterId id : truth.getCompounds())
                assertEquals(truth.getConcentration(id).value(), m.getConcentration(id).value(), 0.1 * truth.getConcentration(id).value(), id.getName());
            assertTrue(runner.getReport().contains(f.toString()));
        }
    }

    /** Copies of the sample with Lactate's cluster moved by the offset and, with clear, concentrations of 0.1. */
    private List<Path> displaced(int n, int cluster, double offset, boolean clear) throws Exception
    {
        List<Path> files = files(n, true);
        for (Path f : files) {
            CnxContents c = CnxReader.read(f);
            ClusterModel m = c.getClusterModel();
            // Moves the chosen Lactate cluster by offset through its phase value, flagged false.
            m.setPhase(new ClusterEntry(id(m, "Lactate"), cluster), ParameterValue.of(offset, false));
            if (clear)
                m.getCompounds().forEach(id -> m.setConcentration(id, bratenia.ccma.core.units.Concentration.of(0.1)));
            CnxReader.write(f, c);
        }
        return files;
    }

    private static void assertFitted(ClusterModel truth, ClusterModel m, Set<String> names)
    {
        for (ClusterId id : truth.getCompounds())
            if (names.contains(id.getName()))
                assertEquals(truth.getConcentration(id).value(), m.getConcentration(id).value(), 0.1 * truth.getConcentration(id).value(), id.getName());
        // Lactate's cluster 1 must end within 0.002 of no shift, undoing the −0.006 that displaced
        // puts there.
        assertEquals(0, m.getPhase(new ClusterEntry(id(m, "Lactate"), 1)).value(), 0.002);
    }

    @Test
    void autoFitSavesEachAttemptNextToTheSourceAndReportsIt() throws Exception
    {
        List<Path> files = displaced(2, 1, -0.006, true);
        ClusterModel truth = CnxReader.read(Path.of("src/main/resources/profiler.cnx")).getClusterModel();
        Path report = dir.resolve("fits.csv");
        BatchRunner runner = start(BatchMode.AUTOFIT);
        Stage w = wizard(Messages.batchAutoFitWizardTitle$);
        choose(w, 0, files);
        // The second file selector takes the CSV report path.
        choose(w, 1, List.of(report));
        press(w, "Next >");
        press(w, "Next >");
        press(w, "Next >");
        // Waits for the three number fields of the options step; the first two get 1 and 2, and
        // each of the three is taken in with an ActionEvent.
        waitFor("the autofit options", () -> find(w, NumberField.class).size() == 3);
        fx(() -> {
            List<NumberField> fields = find(w, NumberField.class);
            fields.get(0).setText("1");
            fields.get(1).setText("2");
            fields.forEach(f -> f.fireEvent(new ActionEvent()));
            return null;
        });
        press(w, "Next >");
        finish(w);
        String rows = Files.readString(report);
        // The CSV report begins with its header row.
        assertTrue(rows.startsWith("Source,Fitted file,"), rows);
        for (Path f : files) {
            // The sources keep their 0.1, because the fits are saved to new files.
            assertEquals(0.1, profile(f).getConcentration(id(profile(f), "Lactate")).value(), 1e-12, "the source is left as it was");
            for (int k = 1; k <= 2; k++) {
                // Attempt k is saved beside its source as name_k.cnx, for example s0_1.cnx and
                // s0_2.cnx, and its report row starts with the source, then the fitted file.
                Path fit = f.resolveSibling(f.getFileName().toString().replace(".cnx", "_" + k + ".cnx"));
                assertFitted(truth, profile(fit), Set.of("Lactate", "Glucose", "Citrate"));
                assertTrue(rows.contains(f + "," + fit + ","), "the report lists " + fit);
            }
            assertTrue(runner.getReport().contains(f.toString()));
        }
    }

    @Test
    void legacyAutoFitFitsTheChosenCompoundsInPlace() throws Exception
    {
        List<Path> files = displaced(2, 1, -0.006, true);
        ClusterModel truth = CnxReader.read(Path.of("src/main/resources/profiler.cnx")).getClusterModel();
        BatchRunner runner = start(BatchMode.LEGACY_AUTOFIT);
        Stage w = wizard(Messages.batchAutoFitWizardTitle$);
        choose(w, 0, files);
        press(w, "Next >");
        // This mode asks for a profiled file on the next step; its selector is index 0 there
        // because the first step's selector is no longer visible.
        waitFor("the profiled file field", () -> !find(w, FileSelector.class).isEmpty());
        choose(w, 0, List.of(Path.of("src/main/resources/profiler.cnx")));
        press(w, "Next >");
        // The wizard preselects all six compounds of that file; clearing them and ticking Lactate
        // alone limits the fit to Lactate.
        waitFor("the file's compounds chosen", () -> find(w, ListPanel.class).get(0).getSelection().size() == 6);
        fx(() -> {
            find(w, ListPanel.class).get(0).getSelection().clear();
            return null;
        });
        tick(w, "Lactate");
        press(w, "Next >");
        finish(w);
        for (Path f : files) {
            ClusterModel m = profile(f);
            assertFitted(truth, m, Set.of("Lactate"));
            assertEquals(0.1, m.getConcentration(id(m, "Glucose")).value(), 1e-12, "a compound not chosen is not fitted");
            assertTrue(runner.getReport().contains(f.toString()));
        }
    }

    @Test
    void snappingMovesADisplacedClusterBack() throws Exception
    {
        // Lactate's cluster 0 is moved by 0.008 and the concentrations are kept; snapping must
        // bring the phase back to within 0.002 of zero.
        List<Path> files = displaced(2, 0, 0.008, false);
        start(BatchMode.COMPOUND_SNAPPING);
        Stage w = wizard("Compound Snapper");
        choose(w, 0, files);
        press(w, "Next >");
        press(w, "Next >");
        finish(w);
        for (Path f : files)
            assertEquals(0, profile(f).getPhase(new ClusterEntry(id(profile(f), "Lactate"), 0)).value(), 0.002);
    }
}
