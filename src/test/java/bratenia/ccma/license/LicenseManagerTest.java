/*
 * Drives the License Manager window as a user would, on the FX thread. Before each test a fresh
 * LicenseController is built on a new shown stage, and its LicenseInfo is kept. The tests then act
 * through the real controls: text fields found by their position in the scene, combo boxes, the
 * save accelerator, actions and undo/redo. Assertions read back the info's fields, its dirty and
 * invalid flags, the document path, the window title and the validation bar message. Every window
 * is closed after each test, so the next test starts alone.
 */
package bratenia.ccma.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static bratenia.ccma.FxTestSupport.fx;

import bratenia.ccma.application.prefs.action.ActionOptions;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.common.ui.controls.fields.ValidatedTextField;
import bratenia.ccma.core.app.action.FileSelection;
import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.ccma.license.action.dialog.OpenLicenseFileAction;
import bratenia.ccma.license.action.dialog.SaveLicenseFileAction;
import bratenia.ccma.license.action.undo.ExportLicensesTask;
import bratenia.ccma.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The License Manager's jobs, run on the FX thread through the window as the program opens it. */
class LicenseManagerTest
{
    /**
     * Both are replaced before every test; info is the object the controller edits, so assertions
     * read it directly after each action.
     */
    private LicenseController controller;
    private LicenseInfo info;

    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    /**
     * Builds the stage the way the program opens it, with a title and a scene holding an empty
     * BorderPane. It hands the stage to the controller and then shows it, all inside one FX call
     * that returns the controller.
     */
    private static LicenseController open()
    {
        return fx(() -> {
            Stage stage = new Stage();
            stage.setTitle("License Manager");
            stage.setScene(new Scene(new BorderPane()));
            LicenseController c = new LicenseController(stage);
            stage.show();
            return c;
        });
    }

    @BeforeEach
    void openWindow()
    {
        controller = open();
        info = controller.getLicenseInfo();
    }

    @AfterEach
    void closeWindows()
    {
        FxTestSupport.closeWindows();
    }

    /**
     * Searches the whole scene of the controller's window; the order of the returned list is what
     * the field indexes in type and combo rely on.
     */
    private static <T extends Node> List<T> find(LicenseController c, Class<T> type)
    {
        return FxTestSupport.find(((Stage) c.getOwnerWindow()).getScene().getRoot(), type);
    }

    /** Types the text into the pane's n-th text field (0 activation key, 1 licensee, 2 CPUs, 3 expiry, 4 edition) and presses Enter. */
    private void type(int field, String text)
    {
        fx(() -> {
            ValidatedTextField<?> f = find(controller, ValidatedTextField.class).get(field);
            f.setText(text);
            // The ActionEvent stands for pressing Enter, which the tests expect to commit the text
            // to the license info.
            f.fireEvent(new ActionEvent());
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private ComboBox<Object> combo(int index)
    {
        // Index 0 is the version combo and index 1 the feature-group combo, as the tests use them;
        // the raw class literal forces the unchecked cast.
        return find(controller, ComboBox.class).get(index);
    }

    @Test
    void anEditIsUndoneAndRedone()
    {
        type(1, "Acme Labs");
        type(2, "8");
        assertEquals("Acme Labs", info.getLicensee());
        assertTrue(info.isDirty());

        // One undo takes back only the latest edit, the CPU count, restoring its earlier value of
        // 4; the licensee stays.
        fx(() -> {
            controller.undo();
            return null;
        });
        assertEquals(4, info.getNcpus());
        assertEquals("Acme Labs", info.getLicensee());
        // The second undo takes back the licensee and redo puts it back, so the CPU edit stays
        // undone.
        fx(() -> {
            controller.undo();
            controller.redo();
            return null;
        });
        assertEquals("Acme Labs", info.getLicensee());
        assertEquals(4, info.getNcpus());
    }

    @Test
    void valuesLeftForAnotherFieldAreTaken()
    {
        // There is no Enter here: each value is committed only by moving focus to the next field,
        // and the last focus move commits the CPU count.
        fx(() -> {
            List<ValidatedTextField> fields = find(controller, ValidatedTextField.class);
            fields.get(1).requestFocus();
            fields.get(1).setText("Acme Labs");
            fields.get(2).requestFocus();
            fields.get(2).setText("32");
            fields.get(3).requestFocus();
            return null;
        });
        assertEquals("Acme Labs", info.getLicensee());
        assertEquals(32, info.getNcpus());
    }

    @Test
    void aValueTypedAndSavedStraightFromItsFieldIsSaved(@TempDir Path dir)
    {
        type(0, "ABCDE-12345-FGHIJ-67890-KLMNO");
        type(1, "Acme Labs");
        // The CPU count is typed into the focused field but not committed before Shortcut+S runs;
        // the assertions expect the save to take the 24 and leave the license clean.
        fx(() -> {
            info.setDocumentSelection(new FileSelection.Selection(dir.resolve("acme.cnxlic"), true));
            ValidatedTextField<?> cpus = find(controller, ValidatedTextField.class).get(2);
            cpus.requestFocus();
            cpus.setText("24");
            ((Stage) controller.getOwnerWindow()).getScene().getAccelerators().get(KeyCombination.keyCombination("Shortcut+S")).run();
            return null;
        });
        assertEquals(24, info.getNcpus());
        assertFalse(info.isDirty());
    }

    @Test
    void anEmptyTooLongOrZeroCpuCountIsFlaggedAndMakesTheLicenseInvalid()
    {
        type(0, "ABCDE-12345-FGHIJ-67890-KLMNO");
        type(1, "Acme Labs");
        ValidationPanel bar = fx(() -> find(controller, ValidationPanel.class).get(0));
        // Each bad value (empty, eleven digits, zero) is typed after resetting to a valid 8, so
        // every round starts from a valid license; the value itself serves as the failure message.
        for (String count : new String[] { "", "12345678901", "0" }) {
            type(2, "8");
            assertFalse(info.isInvalid());
            type(2, count);
            assertEquals(Messages.licensePaneInvalidNumberCPUsMsg$, fx(() -> bar.getMessage().getText()), count);
            assertTrue(info.isInvalid(), count);
        }
    }

    @Test
    void theDefaultFileNameFollowsTheLicenseeUntilAPathIsChosen()
    {
        // Before any path is chosen, the file name comes from the licensee, with a default name
        // while the licensee is empty.
        assertEquals(Path.of("New License.cnxlic"), info.getDocumentSelection().getPath());
        type(1, "Acme Labs");
        assertEquals(Path.of("Acme Labs.cnxlic"), info.getDocumentSelection().getPath());
        // The title carries the file name; the trailing asterisk here follows the unsaved edit.
        assertTrue(((Stage) controller.getOwnerWindow()).getTitle().endsWith("Acme Labs.cnxlic *"));

        fx(() -> {
            info.setDocumentSelection(new FileSelection.Selection(Path.of("chosen.cnxlic"), true));
            return null;
        });
        // Once a path has been set explicitly, licensee edits no longer rename the file.
        type(1, "Other Labs");
        assertEquals(Path.of("chosen.cnxlic"), info.getDocumentSelection().getPath());
    }

    @Test
    void aFeatureGroupIsAppliedAndTheVersionChangeRemapsIt()
    {
        // A new license starts as edition "suite" with the features of GROUP13.
        assertEquals("suite", info.getEditionString());
        assertEquals(LicenseFeatureGroup.GROUP13.getFeatures(), info.getLicenseFeatures());

        fx(() -> {
            // Choosing a feature group rewrites both the edition string and the feature set.
            combo(1).setValue(LicenseFeatureGroup.GROUP4);
            return null;
        });
        assertEquals("processor", info.getEditionString());
        assertEquals(LicenseFeatureGroup.GROUP4.getFeatures(), info.getLicenseFeatures());
        // Undo restores the starting group before the version change, so the remap starts from
        // GROUP13.
        fx(() -> {
            controller.undo();
            combo(0).setValue(LicenseEdition.SIXTEEN);
            return null;
        });
        // version 16 has no GROUP13: its group of the same name takes its place
        assertEquals(LicenseEdition.SIXTEEN, info.getLicenseKey());
        assertEquals(LicenseFeatureGroup.GROUP12.getFeatures(), info.getLicenseFeatures());

        // Undoing the version change restores the previous version and its group's features.
        fx(() -> {
            controller.undo();
            return null;
        });
        assertEquals(LicenseEdition.SEVENTEEN, info.getLicenseKey());
        assertEquals(LicenseFeatureGroup.GROUP13.getFeatures(), info.getLicenseFeatures());
    }

    @Test
    void customFeaturesTheNewVersionLacksAreDropped()
    {
        fx(() -> {
            // With edition "custom" the set is not a named group, so the version change keeps the
            // edition and only drops BENCHTOP_RESTRICTED, keeping PROFILER.
            info.setEditionString("custom");
            info.setLicenseFeatures(java.util.EnumSet.of(LicenseFeature.PROFILER, LicenseFeature.BENCHTOP_RESTRICTED));
            combo(0).setValue(LicenseEdition.SIXTEEN);
            return null;
        });
        assertEquals("custom", info.getEditionString());
        assertEquals(java.util.EnumSet.of(LicenseFeature.PROFILER), info.getLicenseFeatures());
    }

    @Test
    void aSavedLicenseOpensWithTheSameFieldsInAFreshWindow(@TempDir Path dir)
    {
        Path file = dir.resolve("acme.cnxlic");
        type(0, "ABCDE-12345-FGHIJ-67890-KLMNO");
        type(1, "Acme Labs");
        fx(() -> {
            controller.getLicenseInfo().setDocumentSelection(new FileSelection.Selection(file, true));
            // Saves to the file set just above; afterwards the file exists, the info is clean and
            // a save date is recorded.
            controller.execute(new SaveLicenseFileAction(controller, false));
            return null;
        });
        assertTrue(Files.exists(file));
        assertFalse(info.isDirty());
        assertNotNull(info.getLastSaveDate());

        // A second window, opened the same way, loads the saved file.
        LicenseController fresh = open();
        fx(() -> {
            // The anonymous subclass supplies the saved file as the initial path. With new.license
            // set to false this is an open of that file, unlike create(...) further down, which
            // starts a new license.
            fresh.execute(new OpenLicenseFileAction(fresh, new ActionOptions(Map.of("new.license", false)))
            {
                @Override
                protected Path getInitialPath()
                {
                    return file;
                }
            });
            return null;
        });
        LicenseInfo opened = fresh.getLicenseInfo();
        // Calling toLicense(false) on both sides compares the license content rather than the
        // window state.
        assertEquals(info.toLicense(false), opened.toLicense(false));
        assertEquals(file, opened.getDocumentSelection().getPath());
        assertTrue(((Stage) fresh.getOwnerWindow()).getTitle().endsWith("acme.cnxlic"));

        // File > New: a default license again, named after nobody
        fx(() -> {
            fresh.execute(OpenLicenseFileAction.create(fresh));
            return null;
        });
        // The same LicenseInfo object is reset in place, so the reference taken before New shows
        // the empty licensee and the default file name.
        assertEquals("", opened.getLicensee());
        assertEquals(Path.of("New License.cnxlic"), opened.getDocumentSelection().getPath());
    }

    @Test
    void exportWithoutAValidLicenseShowsTheRegistrationAndWritesNothing(@TempDir Path dir) throws Exception
    {
        // Without a valid license the export stops at the registration window, and closing it
        // cancels the export.
        fx(() -> {
            controller.execute(new ExportLicensesTask(controller));
            return null;
        });
        Stage registration = FxTestSupport.waitForWindow("Registration required");
        Stage shown = registration;
        fx(() -> {
            shown.close();
            return null;
        });
        // The status text can arrive after the close, so it is polled up to 200 times at 50 ms,
        // about 10 seconds.
        for (int i = 0; i < 200 && !"Export of licenses was cancelled".equals(fx(() -> controller.getStatusBar().getText())); i++)
            Thread.sleep(50);
        assertEquals("Export of licenses was cancelled", fx(() -> controller.getStatusBar().getText()));
        // Only the manager's own window is left open, so no export wizard was shown.
        assertEquals(1, fx(() -> Window.getWindows().size()), "no export wizard opened");
    }

    @Test
    void theValidationBarTellsWhatIsMissingOrWrong()
    {
        type(1, "Acme Labs");
        ValidationPanel bar = fx(() -> find(controller, ValidationPanel.class).get(0));
        // With a licensee but no key, the bar gives an INFO hint, not an error.
        assertEquals(Messages.licensePaneIncompleteActKeyMsg$, fx(() -> bar.getMessage().getText()));
        assertEquals(MessageType.INFO, fx(() -> bar.getMessage().getType()));

        // A key ending in '!' is reported invalid and marks the license invalid.
        type(0, "ABCDE-12345-FGHIJ-67890-KLMN!");
        assertEquals(Messages.licensePaneInvalidActKeyMsg$, fx(() -> bar.getMessage().getText()));
        assertTrue(info.isInvalid());

        // A lower-case key is accepted and stored in upper case.
        type(0, "abcde-12345-fghij-67890-klmno");
        assertEquals("ABCDE-12345-FGHIJ-67890-KLMNO", info.getActivationKey());
        // An expiry in the past only warns: the bar shows a WARN message while the license stays
        // valid.
        type(3, "2020-01-01");
        assertEquals(Messages.licensePanePastExpiryMsg$, fx(() -> bar.getMessage().getText()));
        assertEquals(MessageType.WARN, fx(() -> bar.getMessage().getType()));
        assertFalse(info.isInvalid());
    }
}
