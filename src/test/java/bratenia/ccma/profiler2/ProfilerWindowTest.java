/*
 * Opens the Profiler through the program's own entry point for each test and loads the sample from
 * the welcome dialog. The tests then drive the window's actions, dialogs and wizards on that
 * session. Setup checks that Save As and Select All stay disabled until a spectrum is loaded, and
 * that the sample fills the compound table with six rows, which later tests select by index.
 * Actions are fired as LegendItems or executed as commands on the FX thread, and results are read
 * back from the ProfileSession, the compound table, files or Preferences. Some tests that change a
 * preference set it back before they end, and every window is closed after each test.
 */
package bratenia.ccma.profiler2;

import static bratenia.ccma.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.FxTestSupport;
import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.application.tools.files.FileOpener;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.controls.fields.RangeSlider;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.profiler2.clusters.actions.FilterCompoundAction;
import bratenia.ccma.profiler2.clusters.actions.file.CloseSpectrumAction;
import bratenia.ccma.profiler2.clusters.actions.file.SaveAction;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Profiler window's own jobs, on the sample, through the window as the program opens it. */
class ProfilerWindowTest
{
    /**
     * The window, its actions and its session are taken afresh before each test from the newly
     * opened window.
     */
    private ProfilerWindow window;
    private ProfilerActions actions;
    private ProfileSession session;

    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void openTheSampleFromTheWelcomeDialog() throws Exception
    {
        // Turns the welcome dialog on so that openSampleFromWelcome has it to load the sample
        // from.
        Preferences.set("profiler.welcome.dialog", true);
        window = FxTestSupport.open(ProcessingTool.PROFILER);
        actions = window.getActions();
        session = window.getSession();
        assertFalse(fx(() -> actions.saveAsAction.enabledProperty().get() || actions.selectAllAction.enabledProperty().get()),
            "nothing but Open works without a spectrum");
        FxTestSupport.openSampleFromWelcome();
        assertTrue(session.hasData());
        // Six rows, the count that select(4, 5) and select(0, 1, 2, 3, 4, 5) rely on.
        assertEquals(6, fx(() -> window.getCompoundTable().getItems().size()));
    }

    @AfterEach
    void close()
    {
        FxTestSupport.closeWindows();
    }

    private void select(int... rows)
    {
        fx(() -> {
            // Clearing first makes the selection exactly the given rows, not an addition to an
            // earlier one.
            window.getCompoundTable().getSelectionModel().clearSelection();
            for (int r : rows)
                window.getCompoundTable().getSelectionModel().select(r);
            return null;
        });
    }

    private static void fire(LegendItem item)
    {
        fx(() -> {
            // LegendItem.fire takes an event; a new ActionEvent stands in for the user's click.
            item.fire(new javafx.event.ActionEvent());
            return null;
        });
    }

    @Test
    void starsAreUndoneAndKeptInTheSavedFile(@TempDir Path dir)
    {
        assertFalse(fx(() -> actions.addStarAction.enabledProperty().get()), "no selection, no star");
        select(0, 1);
        // Captured before starring, so undo, redo and the reopened file are all checked against
        // the same ids.
        Set<ClusterId> two = session.getSelectedClusterIds();
        fire(actions.addStarAction);
        assertTrue(two.stream().allMatch(id -> session.getClusterModel().getState(id).isStarred()));
        fx(() -> {
            window.undo();
            return null;
        });
        assertTrue(two.stream().noneMatch(id -> session.getClusterModel().getState(id).isStarred()));
        fx(() -> {
            window.redo();
            return null;
        });

        Path file = dir.resolve("starred.cnx");
        fx(() -> {
            // Setting the file first makes Save write into the temporary directory; closing then
            // empties the session, so the reopen below must read the stars back from disk.
            session.setFile(file);
            window.execute(new SaveAction(window, false));
            window.execute(new CloseSpectrumAction(window, false));
            return null;
        });
        assertFalse(session.hasData());
        assertTrue(fx(() -> new FileOpener().open(window, file)));
        assertTrue(two.stream().allMatch(id -> session.getClusterModel().getState(id).isStarred()));
    }

    @Test
    void theUnitChangeConvertsTheConcentrations()
    {
        // Row 0's formatted concentration from the second column: a number, a space, then the
        // unit.
        String mmol = fx(() -> (String) window.getCompoundTable().getColumns().get(1).getCellData(0));
        fire(actions.micromolPerLitreAction);
        String umol = fx(() -> (String) window.getCompoundTable().getColumns().get(1).getCellData(0));
        // The micromolar value should be 1000 times the millimolar one; the tolerance, a relative
        // 1e-6 plus 1, absorbs rounding in the formatted text, e.g. 0.8000 mmol/L gives 800 with
        // about 1 of slack.
        assertEquals(Double.parseDouble(mmol.split(" ")[0]) * 1000, Double.parseDouble(umol.split(" ")[0]), 1e-6 * Double.parseDouble(umol.split(" ")[0]) + 1);
        assertEquals(ConcentrationUnit.MICROMOL_PER_LITRE, window.getCompoundTable().getUnit());
    }

    @Test
    void theFilterKeepsTheCompoundsInTheRangeAndRefusesAReversedOne() throws Exception
    {
        // The action is started with runLater, so the test thread stays free to find and drive the
        // dialog it opens.
        Platform.runLater(() -> window.execute(new FilterCompoundAction(window)));
        Stage dialog = FxTestSupport.waitForWindow(Messages.filterCompoundsDialogTitle$);
        List<NumberField> fields = fx(() -> FxTestSupport.find(dialog.getScene().getRoot(), NumberField.class));
        Button ok = fx(() -> FxTestSupport.find(dialog.getScene().getRoot(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get());
        fx(() -> {
            // Chooses the first radio option before typing the range; 3.10 to 3.00 is reversed.
            FxTestSupport.find(dialog.getScene().getRoot(), RadioButton.class).get(0).fire();
            fields.get(0).setText("3.10");
            fields.get(1).setText("3.00");
            return null;
        });
        assertTrue(fx(ok::isDisable), "a reversed range is refused");
        assertTrue(fx(() -> FxTestSupport.find(dialog.getScene().getRoot(), ValidationPanel.class).get(0).getMessage() != null), "and why");
        fx(() -> {
            fields.get(0).setText("3.00");
            fields.get(1).setText("3.10");
            // With 3.00 to 3.10, only Creatinine is left, the compound the compound search finds
            // at 3.039 ppm.
            ok.fire();
            return null;
        });
        List<String> names = fx(() -> window.getCompoundTable().getItems().stream().map(ClusterId::getName).toList());
        assertEquals(List.of("Creatinine"), names);
    }

    @Test
    void theSampleIsAnUntitledDocument()
    {
        assertTrue(fx(() -> ((Stage) window.getWindow()).getTitle().endsWith(" - untitled")));
        // The status bar must not show a path in the system temporary directory, the place the
        // assertion message names for the deleted copy.
        assertFalse(fx(() -> window.getStatusBar().getText()).contains(System.getProperty("java.io.tmpdir")), "the copy is deleted");
    }

    @Test
    void aChangeEnablesSave()
    {
        select(0);
        fire(actions.addStarAction);
        // Starring a row changes the model, which is enough to enable Save.
        assertTrue(fx(() -> actions.saveAction.enabledProperty().get()));
    }

    @Test
    void theSettingsRefuseAZoomRangeEndingAtItsStart() throws Exception
    {
        // The dialog is shown with showAndWait, which blocks, so it is started later on the FX
        // thread and then found by title.
        Platform.runLater(() -> new bratenia.ccma.profiler.ProfilerSettingsDialog(window.getOwnerWindow(), window).showAndWait());
        Stage dialog = FxTestSupport.waitForWindow("Profiler Settings");
        assertTrue(fx(() -> {
            RangeSlider zoom = FxTestSupport.find(dialog.getScene().getRoot(), RangeSlider.class).get(0);
            // The first CheckBox beside the zoom slider is fired before the limits 0.5 and 0 are
            // typed.
            FxTestSupport.find(zoom.getParent(), CheckBox.class).get(0).fire();
            FxTestSupport.find(zoom, NumberField.class).get(0).setText("0.5");
            FxTestSupport.find(zoom, NumberField.class).get(1).setText("0");
            return FxTestSupport.find(dialog.getScene().getRoot(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().isDisable();
        }), "OK is off for the range 0.5 to 0");
    }

    @Test
    void checkMaximumConcentrationsCapsTheScaledCompounds()
    {
        select(4, 5);
        Set<ClusterId> scaled = session.getSelectedClusterIds();
        // Kept for comparison: after scaling by 2.0 and capping, each scaled concentration must
        // end within 10 percent of this value.
        bratenia.ccma.core.model.fit.ClusterModel before = session.getClusterModel();
        fx(() -> {
            window.execute(bratenia.ccma.ph.edit.ConcScaleCommand.create(window, 2.0));
            return null;
        });
        assertTrue(fx(() -> actions.adjustConcMaximumAction.enabledProperty().get()), "Glucose and Lactate changed");
        fire(actions.adjustConcMaximumAction);
        for (ClusterId id : scaled)
            assertEquals(before.getConcentration(id).value(), session.getClusterModel().getConcentration(id).value(), 0.1 * before.getConcentration(id).value());
    }

    @Test
    void theSettingsDialogSavesAChangedFittingDefault() throws Exception
    {
        // The old penalty is saved so it can be written back once the check has passed.
        double before = Preferences.getDouble("profiler.conclinearfit.penalty");
        Platform.runLater(() -> new bratenia.ccma.profiler.ProfilerSettingsDialog(window.getOwnerWindow(), window).showAndWait());
        Stage dialog = FxTestSupport.waitForWindow("Profiler Settings");
        fx(() -> {
            // The field is found by its row: an HBox whose first child is the label showing
            // overfittingPenaltyLabel$ and whose second child is the NumberField.
            NumberField penalty = FxTestSupport.find(dialog.getScene().getRoot(), javafx.scene.layout.HBox.class).stream()
                .filter(b -> b.getChildren().get(0) instanceof javafx.scene.control.Label
                    && BatchLabels.overfittingPenaltyLabel$.equals(((javafx.scene.control.Label) b.getChildren().get(0)).getText()))
                .map(b -> (NumberField) b.getChildren().get(1)).findFirst().get();
            penalty.setText("3.0");
            FxTestSupport.find(dialog.getScene().getRoot(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        assertEquals(3.0, Preferences.getDouble("profiler.conclinearfit.penalty"));
        Preferences.set("profiler.conclinearfit.penalty", before);
    }

    @Test
    void restoreSelectionBringsBackTheRememberedOne()
    {
        select(2, 3);
        Set<ClusterId> remembered = session.getSelectedClusterIds();
        fire(actions.rememberSelectionAction);
        fire(actions.selectAllAction);
        fx(() -> {
            // Sets a copied model with every concentration at 1.0, so the selection is restored
            // after the session's model has been replaced.
            bratenia.ccma.core.model.fit.ClusterModel m = new bratenia.ccma.core.model.fit.ClusterModel(session.getClusterModel());
            m.getCompounds().forEach(id -> m.setConcentration(id, bratenia.ccma.core.units.Concentration.of(1.0)));
            session.setClusterModel(m);
            return null;
        });
        // With every row selected, Select All has nothing left to do and is disabled.
        assertFalse(fx(() -> actions.selectAllAction.enabledProperty().get()), "all selected: nothing left to select");
        fire(actions.restoreSelectionAction);
        assertEquals(remembered, session.getSelectedClusterIds());
    }

    @Test
    void theSpectrumIsSentToTheRunningProcessor()
    {
        // With no Processor window open, the send action is disabled; after one is opened, it is
        // fired.
        assertFalse(fx(() -> actions.sendToProcessorAction.enabledProperty().get()), "no Processor, nothing to send to");
        bratenia.ccma.processor.ProcessorWindow processor = FxTestSupport.open(ProcessingTool.PROCESSOR);
        fire(actions.sendToProcessorAction);
        assertEquals(session.getSpectrum().getSize(), processor.getSpectrum().getSize());
    }

    @Test
    void openingLoadsTheDefaultCompoundSetsThePreferencesName(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("one.cnx");
        ClusterId lactate = session.getClusterModel().getCompounds().stream().filter(id -> id.getName().equals("Lactate")).findFirst().get();
        // A model holding only Lactate's concentration is written with the sample spectrum to the
        // one.cnx file.
        bratenia.ccma.core.model.fit.ClusterModel one = new bratenia.ccma.core.model.fit.ClusterModel();
        one.setConcentration(lactate, session.getClusterModel().getConcentration(lactate));
        bratenia.ccma.core.io.cnx.CnxReader.write(file, new bratenia.ccma.core.io.cnx.CnxContents(session.getSpectrum(), one));
        // With the reference autoselect preference off, opening shows just the file's one
        // compound; with it on, the table shows six, the sample's full set.
        Preferences.set("profiler.cspanel.autoselect.reference", false);
        assertTrue(fx(() -> new FileOpener().open(window, file)));
        assertEquals(1, fx(() -> window.getCompoundTable().getItems().size()));
        Preferences.set("profiler.cspanel.autoselect.reference", true);
        assertTrue(fx(() -> new FileOpener().open(window, file)));
        assertEquals(6, fx(() -> window.getCompoundTable().getItems().size()));
    }

    @Test
    void theQuickFitOfTheSelectedCompoundsRunsFromTheMenuAndIsUndone() throws Exception
    {
        // All six rows are selected, so every compound takes part in the quick fit.
        select(0, 1, 2, 3, 4, 5);
        List<Object> before = List.copyOf(concentrations());
        fire(actions.fitConcentrationsQuickAction);
        // Polls every 50 ms for at most 400 rounds until each compound is marked fitted; the
        // assertion then names any that are not.
        for (int i = 0; i < 400 && !session.getClusterModel().getCompounds().stream().allMatch(session.getClusterModel()::isFitted); i++)
            Thread.sleep(50);
        assertEquals(List.of(), session.getClusterModel().getCompounds().stream().filter(id -> !session.getClusterModel().isFitted(id)).map(ClusterId::getName).toList());
        // Undo is repeated until the concentrations match again, up to 100 times with 100 ms
        // pauses, so the check does not depend on how many history entries the fit made.
        for (int i = 0; i < 100 && !concentrations().equals(before); i++) {
            fx(() -> {
                window.undo();
                return null;
            });
            Thread.sleep(100);
        }
        assertEquals(before, concentrations());
    }

    /** Presses the window's button once it can be pressed. */
    private static void press(Stage stage, String text) throws InterruptedException
    {
        // The button is looked up once and reused, so the wait checks the same node that is fired.
        Button button = fx(() -> FxTestSupport.find(stage.getScene().getRoot(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
        // Waits up to about 10 seconds; a button still disabled is then fired, which JavaFX
        // ignores.
        for (int i = 0; i < 200 && fx(button::isDisabled); i++)
            Thread.sleep(50);
        fx(() -> {
            button.fire();
            return null;
        });
    }

    @Test
    void afterASearchBatchAlignmentMovesEachFileSoTheSelectedClusterSitsAtThePpm(@TempDir Path dir) throws Exception
    {
        CnxContents sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        ClusterId alanine = sample.getClusterModel().getCompounds().stream().filter(id -> id.getName().equals("Alanine")).findFirst().get();
        List<Path> files = List.of(dir.resolve("a.cnx"), dir.resolve("b.cnx"));
        // a.cnx is the unchanged sample, while b.cnx has Alanine's cluster 0 moved by 0.01 ppm, so
        // the two files need different shifts.
        CnxReader.write(files.get(0), sample);
        sample.getClusterModel().setPhase(new ClusterEntry(alanine, 0), ParameterValue.of(0.01, false));
        CnxReader.write(files.get(1), sample);
        assertTrue(fx(() -> new FileOpener().open(window, files.get(0))));
        select(0);
        assertFalse(fx(() -> actions.batchAlignAction.enabledProperty().get()), "no search yet");
        fire(actions.referenceSearchAction);
        Stage results = null;
        // The results stage is polled by title prefix, every 50 ms for up to 200 rounds.
        for (int i = 0; i < 200 && (results = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage) w).getTitle().startsWith("Profiler search results"))
            .map(w -> (Stage) w).findFirst().orElse(null))) == null; i++)
            Thread.sleep(50);
        press(results, "OK");
        // Batch alignment becomes enabled only once a search has run, so the test waits for it.
        for (int i = 0; i < 200 && !fx(() -> actions.batchAlignAction.enabledProperty().get()); i++)
            Thread.sleep(50);
        fire(actions.batchAlignAction);
        Stage wizard = FxTestSupport.waitForWindow("Batch Spectral Alignment");
        fx(() -> {
            FxTestSupport.find(wizard.getScene().getRoot(), FileSelector.class).get(0).setChosen(files);
            return null;
        });
        press(wizard, "Next >");
        fx(() -> {
            NumberField ppm = FxTestSupport.find(wizard.getScene().getRoot(), NumberField.class).get(0);
            assertTrue(ppm.isDisabled(), "no fixed ppm while the predicted location is chosen");
            // Chooses the option whose text starts with "always", so every file is aligned to the
            // typed ppm, then fires an ActionEvent on the field as Enter would.
            FxTestSupport.find(wizard.getScene().getRoot(), RadioButton.class).stream().filter(r -> r.getText().startsWith("always")).findFirst().get().fire();
            ppm.setText("1.5");
            ppm.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        press(wizard, "Next >");
        press(wizard, "Finish");
        // Waits until the status bar starts with b.cnx's path, which shows the batch has reached
        // the second file.
        for (int i = 0; i < 200 && !fx(() -> window.getStatusBar().getText().startsWith(files.get(1).toString())); i++)
            Thread.sleep(50);
        // The library position of Alanine's cluster 0, the base that the aligned phase is added
        // to.
        double predicted = CompoundLibrary.getInstance().load(alanine).getClusterPosition(0);
        for (int f = 0; f < 2; f++) {
            CnxContents aligned = CnxReader.read(files.get(f));
            // After alignment, the predicted position plus each file's phase for that cluster is
            // 1.5 ppm.
            assertEquals(1.5, predicted + aligned.getClusterModel().getPhase(new ClusterEntry(alanine, 0)).value(), 1e-9);
            // The spectrum offset moves by the ppm shift times the scale: 1.5 minus predicted for
            // a.cnx, and 0.01 less for b.cnx, whose cluster already sat 0.01 ppm away.
            assertEquals((1.5 - predicted - 0.01 * f) * sample.getSpectrumData().getScale(), aligned.getSpectrumData().getOffset() - sample.getSpectrumData().getOffset(), 1e-6);
        }
    }

    private List<Object> concentrations()
    {
        // Concentrations in model order, read on the FX thread and kept as Objects, so whole lists
        // compare with equals.
        return fx(() -> session.getClusterModel().getCompounds().stream().map(id -> (Object) session.getClusterModel().getConcentration(id)).toList());
    }
}
