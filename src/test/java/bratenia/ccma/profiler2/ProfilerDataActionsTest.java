/*
 * Drives the Profiler's import, export, search and binning actions end to end, each on a
 * ProfilerTestContext window opened on the bundled sample or on a copy written to a per-test
 * directory. A test builds its inputs with sample and runs an action through the window's command
 * history. It then waits for the history to report the command before checking the session's
 * cluster model or the files written. File dialogs are bypassed by anonymous subclasses whose
 * chooseFile returns a fixed path. Wizards and dialogs are found by title with awaitStage and
 * driven by firing their buttons on the FX thread, and undo and redo are checked where an import
 * changes the session.
 */
package bratenia.ccma.profiler2;

import static bratenia.ccma.profiler2.ProfilerTestContext.awaitStage;
import static bratenia.ccma.profiler2.ProfilerTestContext.find;
import static bratenia.ccma.FxTestSupport.fx;

import bratenia.ccma.FxTestSupport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.common.tools.search.actions.CompoundSearchAction;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.layout.DisplayItem;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.ui.controls.ListPanel;
import bratenia.ccma.h.batch.autofit.SpectralBinningAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportCompoundTableAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportDataAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportProfiledCompoundsAction;
import bratenia.ccma.profiler2.clusters.actions.data.ExportProfiledPackAction;
import bratenia.ccma.profiler2.clusters.actions.data.ImportMetaProfileAction;
import bratenia.ccma.profiler2.clusters.actions.data.ImportProfileAction;
import bratenia.utils.RegionParser;
import bratenia.utils.command.Command;
import bratenia.utils.range.Range;
import bratenia.utils.task.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Profiler's import, export, search and binning actions, run as the window runs them on the sample. */
class ProfilerDataActionsTest
{
    /**
     * JUnit gives each test a fresh directory, so the cnx, txt and csv files one test writes never
     * meet another's.
     */
    @TempDir
    Path dir;

    /**
     * The FX toolkit must be running before any stage or control is built; ProfilerTestContext's
     * constructor starts it as well.
     */
    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    @AfterEach
    void closeWindows()
    {
        // Closes every window a test opened, including wizards left showing after a failed
        // assertion, so that awaitStage in the next test, which takes the first showing stage
        // whose title matches, cannot pick up a stale one.
        ProfilerTestContext.closeAll();
    }

    /** The sample saved with Lactate's first cluster moved by 0.01 ppm, with its profile or without. */
    private Path sample(String name, boolean profiled) throws Exception
    {
        // The sample is read from disk on each call, and its model is edited before the copy is
        // written.
        CnxContents sample = CnxReader.read(ProfilerTestContext.SAMPLE);
        ClusterModel model = sample.getClusterModel();
        // Shifts cluster 0 of Lactate by 0.01 ppm; the tests look for this number later, e.g. the
        // pack export must place that cluster at the shipped ppm plus 0.01.
        model.setPhase(new ClusterEntry(lactate(), 0), ParameterValue.of(0.01, false));
        Path file = dir.resolve(name);
        // A null model gives a file holding only the spectrum, used either to open a window with
        // no profile or as an import source that has none.
        CnxReader.write(file, new CnxContents(sample.getSpectrumData(), profiled ? model : null));
        return file;
    }

    private static ClusterId lactate()
    {
        // Looks the compound up by display name in the shipped library; orElseThrow fails the test
        // at once if no definition is named Lactate.
        return CompoundLibrary.getInstance().getDefinitions().stream().filter(d -> d.getName().equals("Lactate")).findFirst().orElseThrow().getId();
    }

    private static void fire(Button button)
    {
        // Firing must happen on the FX thread; fx runs the lambda there, and the null return only
        // satisfies its value-returning form.
        fx(() -> {
            button.fire();
            return null;
        });
    }

    private static Button button(Stage stage, String text)
    {
        // Matches the exact button text and throws if none matches, so a renamed button fails the
        // test here and not at a later check.
        return find(stage, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Waits until the button can be pressed, then presses it. */
    private static void press(Stage stage, String text) throws InterruptedException
    {
        // Polls every 50 ms for at most 400 rounds, about 20 seconds, while the button is
        // disabled, e.g. while a wizard is still loading. After that it fires anyway, which JavaFX
        // ignores for a disabled button, so the test then fails on its later checks.
        for (int i = 0; i < 400 && fx(() -> button(stage, text).isDisabled()); i++)
            Thread.sleep(50);
        fire(button(stage, text));
    }

    @Test
    void aProfileImportedThroughTheWizardGivesTheChosenCompoundsConcentrationsAndIsUndoable() throws Exception
    {
        // The source carries the shifted profile, while the window opens the plain copy, so the
        // session starts with no cluster model.
        Path profiled = sample("profiled.cnx", true);
        ProfilerTestContext window = new ProfilerTestContext(sample("plain.cnx", false));
        assertNull(window.getSession().getClusterModel());

        // The source path is handed to create directly, so no file chooser is shown; the wizard
        // the command opens is then awaited by title.
        Command action = ImportProfileAction.create(window, profiled);
        window.execute(action);
        Stage wizard = awaitStage("Import Profile");
        @SuppressWarnings("unchecked")
        ListPanel<Object> list = find(wizard, ListPanel.class).get(0);
        // Waits up to about 20 seconds until six entries are selected, so the replacement below is
        // made after the wizard's own selection is in place and is not overwritten by it.
        for (int i = 0; i < 400 && fx(() -> list.getSelection().size()) < 6; i++)
            Thread.sleep(50);
        // The ListView's items are DisplayItems, hence the cast; only those whose display name is
        // Lactate or Citrate become the selection.
        fx(() -> list.getSelection().setAll(find(wizard, ListView.class).get(0).getItems().stream()
            .filter(item -> List.of("Lactate", "Citrate").contains(((DisplayItem) item).getDisplayName())).toList()));
        press(wizard, "Finish");
        // awaitRun drains the history's queue until this command appears, so the checks below see
        // the finished import.
        window.awaitRun(action);

        ClusterModel source = CnxReader.read(profiled).getClusterModel(), imported = window.getSession().getClusterModel();
        // Only the two chosen compounds arrive; sorting the names makes the check independent of
        // the model's order.
        assertEquals(List.of("Citrate", "Lactate"), imported.getCompounds().stream().map(ClusterId::getName).sorted().toList());
        for (ClusterId id : imported.getCompounds())
            assertEquals(source.getConcentration(id), imported.getConcentration(id));
        // The 0.01 ppm shift written by sample survives the import, so phases are imported along
        // with concentrations.
        assertEquals(0.01, imported.getPhase(new ClusterEntry(lactate(), 0)).value(), 1e-12);
        assertEquals(2, (int) fx(() -> window.getCompoundTable().getItems().size()));

        // Undo brings back the null model the plain window started with, and redo a model equal to
        // the imported one.
        window.undo();
        assertNull(window.getSession().getClusterModel());
        window.redo();
        assertEquals(imported, window.getSession().getClusterModel());
    }

    @Test
    void importingFromACnxWithoutAProfileIsRefusedWithTheStepsMessage() throws Exception
    {
        Path plain = sample("plain.cnx", false);
        // This window opens the bundled sample, which has a profile, so the final check can show
        // that a refused import leaves that model untouched.
        ProfilerTestContext window = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
        ClusterModel before = window.getSession().getClusterModel();
        Command action = ImportProfileAction.create(window, plain);
        window.execute(action);

        Stage wizard = awaitStage("Import Profile");
        // A fixed pause gives the wizard time to read the plain file and post its message, as an
        // empty list offers no change to poll for.
        Thread.sleep(500);
        assertEquals(Messages.batchEditWiz4NoCompoundsMsg$, fx(() -> find(wizard, ValidationPanel.class).get(0).getText()));
        assertTrue(fx(() -> find(wizard, ListView.class).get(0).getItems().isEmpty()));
        assertTrue(fx(() -> button(wizard, "Finish").isDisabled()), "the wizard cannot go on");
        fire(button(wizard, "Cancel"));
        window.awaitRun(action);
        // Cancelling still reports the command to the history, so awaitRun returns; the action is
        // a Task, and its cancelled flag is checked.
        assertTrue(((Task) action).isCancelled());
        // Compares references: the session must still hold the very same model object, not merely
        // an equal one.
        assertTrue(before == window.getSession().getClusterModel());
    }

    @Test
    void aMetaProfileExportedAtPh75ImportsBackUnchanged() throws Exception
    {
        Path pack = dir.resolve("meta.txt"), profiledFile = sample("profiled.cnx", true), plainFile = sample("plain.cnx", false);
        for (Path f : List.of(profiledFile, plainFile))
            Files.writeString(f, Files.readString(f).replaceFirst("\t7\\.0\t", "\t7.5\t"));
        ProfilerTestContext profiled = new ProfilerTestContext(profiledFile);
        // The overridden chooseFile makes the export write to pack without a save dialog; run
        // waits until the history reports it.
        profiled.run(new ExportProfiledPackAction(profiled)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return pack;
            }
        });

        ProfilerTestContext window = new ProfilerTestContext(plainFile);
        // The same pack is read back into a window opened on the plain copy, whose session had no
        // model before.
        window.run(new ImportMetaProfileAction(window)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return pack;
            }
        });
        ClusterModel source = profiled.getSession().getClusterModel(), imported = window.getSession().getClusterModel();
        assertEquals(source.getCompounds(), imported.getCompounds());
        for (ClusterId id : source.getCompounds()) {
            // Concentrations must match to within 1e-12 and phases to within 1e-9 for every
            // cluster of each compound, the cluster count coming from the shipped definition.
            assertEquals(source.getConcentration(id).value(), imported.getConcentration(id).value(), 1e-12);
            for (int c = 0; c < CompoundLibrary.getInstance().find(id).getClusterCount(); c++)
                assertEquals(source.getPhase(new ClusterEntry(id, c)).value(), imported.getPhase(new ClusterEntry(id, c)).value(), 1e-9);
        }
        // Undoing the meta import returns the plain window to having no model.
        window.undo();
        assertNull(window.getSession().getClusterModel());
    }

    @Test
    void theExportedPackAndProfiledCompoundsLoadAsALibraryAtTheProfiledPositions() throws Exception
    {
        Path pack = dir.resolve("pack.txt"), centers = dir.resolve("centers.txt");
        ProfilerTestContext window = new ProfilerTestContext(sample("profiled.cnx", true));
        window.run(new ExportProfiledPackAction(window)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return pack;
            }
        });
        window.run(new ExportProfiledCompoundsAction(window)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return centers;
            }
        });

        // The pack reads back as a compound library whose definition ids must be exactly the
        // profiled model's compounds.
        CompoundLibrary library = CompoundLibrary.read(pack);
        assertEquals(window.getSession().getClusterModel().getCompounds(), library.getDefinitions().stream().map(CompoundDefinition::getId).collect(Collectors.toSet()));
        CompoundDefinition shipped = CompoundLibrary.getInstance().find(lactate()), exported = library.find(lactate());
        // Lactate's cluster 0 was moved 0.01 ppm by sample, so the exported definition has it at
        // the shipped ppm plus 0.01, while cluster 1, never moved, stays put; peak 1 of cluster 0
        // moves by the same 0.01.
        assertEquals(shipped.getClusterPpm(0) + 0.01, exported.getClusterPpm(0), 1e-12);
        assertEquals(shipped.getClusterPpm(1), exported.getClusterPpm(1), 1e-12);
        assertEquals(shipped.getPeakCount(0), exported.getPeakCount(0));
        assertEquals(shipped.getPeakPpm(0, 1) + 0.01, exported.getPeakPpm(0, 1), 1e-9);
        assertEquals(CompoundLibrary.getInstance().getMolarMass(lactate()), library.getMolarMass(lactate()));
        // The pack also carries concentrations, checked here as literal text in the file.
        assertTrue(Files.readString(pack).contains("concentration 2.0 false"));

        // The profiled-compounds export defines new compounds with a (profiled) suffix that the
        // shipped library lacks, at the same positions as the pack, and with no concentration
        // text.
        CompoundLibrary custom = CompoundLibrary.read(centers);
        CompoundDefinition lactateCenters = custom.getDefinitions().stream().filter(d -> d.getName().equals("Lactate (profiled)")).findFirst().orElseThrow();
        assertFalse(CompoundLibrary.getInstance().contains(lactateCenters.getId()));
        assertEquals(exported.getClusterPpm(0), lactateCenters.getClusterPpm(0), 1e-12);
        assertFalse(Files.readString(centers).contains("concentration"));
    }

    @Test
    void theCompoundTableAndConcentrationCsvsHoldTheRowsShown() throws Exception
    {
        Path table = dir.resolve("table.csv"), conc = dir.resolve("conc.csv"), dm = dir.resolve("dm.csv");
        ProfilerTestContext window = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
        // Hides the third column and drops the first row on the FX thread, then copies the
        // remaining rows, so each export is compared with what the table shows.
        List<ClusterId> shown = fx(() -> {
            window.getCompoundTable().getColumns().get(2).setVisible(false);
            window.getCompoundTable().getItems().remove(0);
            return List.copyOf(window.getCompoundTable().getItems());
        });
        // Map.of has no set iteration order, and the checks below read each file on its own, so
        // they do not rely on the order the exports run.
        for (Map.Entry<Path,Command> job : Map.<Path,Command>of(table, new ExportCompoundTableAction(window)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return table;
            }
        }, conc, new ExportDataAction(window, false)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return conc;
            }
        }, dm, new ExportDataAction(window, true)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return dm;
            }
        }).entrySet())
            window.run(job.getValue());

        List<String> lines = Files.readAllLines(table);
        // The hidden third column, Transformed, still appears in the header, so the table export
        // keeps hidden columns, while its rows follow the shown items: one header plus one line
        // per row.
        assertEquals("Compound,Concentration,Transformed,Starred,Pinned,Modified", lines.get(0));
        assertEquals(shown.size() + 1, lines.size());
        // The first remaining row is Citrate at 0.8000 mmol/L, formatted to four decimals, with
        // empty flag fields.
        assertEquals("Citrate,0.8000 mmol/L,,,,", lines.get(1));

        lines = Files.readAllLines(conc);
        assertEquals("Compound,Concentration (mmol/L),Fitted", lines.get(0));
        // The concentration export writes the model's raw double values, not the table's formatted
        // text, and false in the Fitted column for each row.
        assertEquals(shown.stream().map(id -> id.getName() + "," + window.getSession().getClusterModel().getConcentration(id).value() + ",false").toList(), lines.subList(1, lines.size()));

        lines = Files.readAllLines(dm);
        // The true flag gives one row per sample with compounds as columns; the Sample column
        // holds the session's file name, profiler.cnx.
        assertEquals("Sample," + shown.stream().map(ClusterId::getName).collect(Collectors.joining(",")), lines.get(0));
        assertEquals("profiler.cnx," + shown.stream().map(id -> String.valueOf(window.getSession().getClusterModel().getConcentration(id).value())).collect(Collectors.joining(",")), lines.get(1));
    }

    @Test
    void aSearchAtTheShiftOfAShippedCompoundFindsItAndASearchWithoutAPpmIsRefused() throws Exception
    {
        ProfilerTestContext window = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
        CompoundSearchAction search = new CompoundSearchAction(window);
        window.execute(search);
        Stage dialog = awaitStage("Compound search");
        TextField ppm = find(dialog, TextField.class).get(0);
        Button ok = button(dialog, "OK");
        // With the ppm field empty, OK is disabled and one of the dialog's labels shows
        // NO_PPM_MSG.
        assertTrue(fx(ok::isDisabled), "no ppm entered: the search is refused");
        assertEquals(CompoundSearchAction.NO_PPM_MSG, fx(() -> find(dialog, Label.class).stream().map(Label::getText).filter(CompoundSearchAction.NO_PPM_MSG::equals).findFirst().orElse(null)));

        fx(() -> {
            ppm.setText("3.039");
            return null;
        });
        assertFalse(fx(ok::isDisabled));
        fire(ok);
        // Results open in a separate stage; each row is a String array whose columns 0, 2 and 3
        // are joined, e.g. "Creatinine 3.039 yes".
        Stage results = awaitStage("Compound search results");
        @SuppressWarnings("unchecked")
        TableView<String[]> table = find(results, TableView.class).get(0);
        List<String> names = fx(() -> table.getItems().stream().map(row -> row[0] + " " + row[2] + " " + row[3]).toList());
        assertTrue(names.contains("Creatinine 3.039 yes"), names.toString());
        // Closing the results lets the search command finish, so awaitRun returns.
        fire(button(results, "OK"));
        window.awaitRun(search);
    }

    @Test
    void binsOf004PpmSumToTheIntegralOutsideTheExcludedRegions() throws Exception
    {
        Path bins = dir.resolve("bins.csv");
        ProfilerTestContext window = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
        SpectralBinningAction binning = new SpectralBinningAction(window)
        {
            @Override
            protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
            {
                return bins;
            }
        };
        window.execute(binning);
        Stage dialog = awaitStage("Spectral binning");
        // The bin width field holds 0.04 when the dialog opens; the CSV checks below rely on that
        // width.
        assertEquals("0.04", fx(() -> find(dialog, TextField.class).get(0).getText()));
        fire(button(dialog, "OK"));
        window.awaitRun(binning);

        Spectrum spectrum = window.getSession().getSpectrum();
        // Excluded regions are read from the preference keyed by the action's EXCLUDED_REGIONS; at
        // least one must exist, or the exclusion would go untested.
        Range[] excluded = RegionParser.parse(Preferences.getString(SpectralBinningAction.EXCLUDED_REGIONS));
        assertTrue(excluded.length > 0);
        double expected = 0, sum = 0;
        // The expected total sums every data point whose ppm lies in no excluded range.
        for (int i = 0; i < spectrum.getSize(); i++) {
            double ppm = spectrum.toPpm(i);
            if (java.util.Arrays.stream(excluded).noneMatch(r -> r.contains(ppm)))
                expected += spectrum.getData()[i];
        }
        List<String> lines = Files.readAllLines(bins);
        assertEquals("Bin start (ppm),Bin end (ppm),Integral", lines.get(0));
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            // Each bin must be 0.04 ppm wide, to within 1e-9.
            assertEquals(0.04, Double.parseDouble(f[1]) - Double.parseDouble(f[0]), 1e-9);
            sum += Double.parseDouble(f[2]);
        }
        // The tolerance is relative, 1e-9 of the expected magnitude, so it scales with the
        // spectrum's intensity.
        assertEquals(expected, sum, Math.abs(expected) * 1e-9);
        assertTrue(lines.stream().skip(1).noneMatch(l -> l.startsWith("4.7000,")), "an excluded bin is left out");
    }
}
