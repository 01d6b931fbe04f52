/*
 * Runs overlay jobs in the Profiler window opened on the sample. Each test writes scaled copies of
 * the sample spectrum as .cnx files into a temporary directory and adds them through
 * AddOverlayCommand. It then checks the plot's shown lines, the lines layer, the LineModel
 * colours, the legend rows and the dialogs. Helpers read controls on the FX thread through fx, and
 * await polls a condition there because many effects land later. Values are mostly compared at the
 * reference spectrum's highest point, so a scale factor shows directly as a ratio of the two
 * values.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.FxTestSupport;
import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.app.ui.legend.LegendEntryBase;
import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.common.ui.controls.fields.LabeledTextField;
import bratenia.ccma.legend.lines.LineLegendWidget;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.legend.ui.LegendEntry;
import bratenia.ccma.profiler2.ProfilerWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The overlay jobs through the Profiler window as the program opens it, on the sample: add, show, scale, colour, remove. */
class OverlayTest
{
    /**
     * JUnit gives each test a fresh temporary directory, and every overlay file is written here.
     */
    @TempDir
    Path dir;
    /**
     * The sample read straight from its resource file; file() and write() copy its spectrum and
     * reuse its cluster model.
     */
    private CnxContents sample;
    /**
     * The Profiler window under test, opened anew before each test.
     */
    private ProfilerWindow host;

    @BeforeAll
    static void startFx()
    {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void openTheSample() throws InterruptedException
    {
        // Set before the window opens, so it is in place when the window starts; the sample is
        // then opened from the welcome step and, separately, read again below for building files.
        Preferences.set("profiler.welcome.dialog", true);
        host = FxTestSupport.open(ProcessingTool.PROFILER);
        FxTestSupport.openSampleFromWelcome();
        sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
    }

    @AfterEach
    void close()
    {
        FxTestSupport.closeWindows();
    }

    static <T> T fx(Callable<T> work)
    {
        return FxTestSupport.fx(work);
    }

    /** Waits until the condition holds on the FX thread (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Checks up to 200 times, 50 ms apart, running the condition on the FX thread each time,
        // and fails with an AssertionError if it never holds.
        for (int i = 0; i < 200; i++) {
            if (fx(condition::getAsBoolean))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }

    /** A .cnx of the sample's spectrum with its points times the factor. */
    private Path file(String name, double factor)
    {
        Spectrum s = new Spectrum(sample);
        // Scales a clone, so the array returned by getData is not changed in place; a factor of
        // 0.5 halves every point.
        double[] data = s.getData().clone();
        for (int i = 0; i < data.length; i++)
            data[i] *= factor;
        s.setData(data);
        return write(name, s);
    }

    private Path write(String name, Spectrum s)
    {
        // Pairs the spectrum with the sample's cluster model and wraps the checked IOException, so
        // callers need no throws clause.
        Path path = dir.resolve(name);
        try {
            CnxReader.write(path, new CnxContents(s, sample.getClusterModel()));
        }
        catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }

    private List<OverlayId> add(Path... files) throws InterruptedException
    {
        // The starting count comes from the controller's overlays; the wait then expects the shown
        // lines to grow by the number of files, for example from 0 to 2 for two files.
        int before = fx(() -> host.getController().getOverlays().size());
        new AddOverlayCommand(host, List.of(files)).run();
        await(() -> host.getPlot().getShownLines().size() == before + files.length);
        // Returns every overlay id in the controller's order, which the tests read as the order of
        // adding, so index 1 is the second file.
        return fx(() -> new ArrayList<>(host.getController().getOverlays().getIds()));
    }

    private OverlayLine line(OverlayId id)
    {
        // Looks the plot up in the lines layer by its key; the result is null once the overlay is
        // gone.
        return fx(() -> (OverlayLine) host.getLinesLayer().getPlots().stream().filter(l -> l.getKey().equals(id)).findFirst().orElse(null));
    }

    private double value(OverlayId id, int index)
    {
        // The index is a point of the reference spectrum, since the tests compare the result with
        // the reference data at the same index.
        return fx(() -> line(id).getCurve(null).evaluate(index));
    }

    private LegendEntryBase category()
    {
        // The first legend category in the window, which holds the overlay rows.
        return fx(() -> FxTestSupport.find(host.getWindow().getScene().getRoot(), LegendEntryBase.class).get(0));
    }

    private LegendEntry row(OverlayId id)
    {
        // Null when the overlay has no row, as after its removal.
        return fx(() -> category().getEntry(id));
    }

    private int peak()
    {
        // Index of the largest point of the session's spectrum; on ties the first one stays, since
        // only a strictly larger value moves best.
        double[] d = host.getSession().getSpectrum().getData();
        int best = 0;
        for (int i = 1; i < d.length; i++)
            if (d[i] > d[best])
                best = i;
        return best;
    }

    /** Clicks the category's header button of that name. */
    private void clickHeader(String name)
    {
        fx(() -> {
            // Header buttons are told apart by tooltip text; the first match is fired, and an
            // AssertionError is thrown when none matches.
            for (Node n : category().lookupAll(".button"))
                if (n instanceof ActionButtonBase && ((ActionButtonBase) n).getTooltip() != null
                    && name.equals(((ActionButtonBase) n).getTooltip().getText())) {
                    ((ActionButtonBase) n).fire();
                    return null;
                }
            throw new AssertionError("no button " + name);
        });
    }

    private Color swatch(OverlayId id)
    {
        // The colour the row's colour picker shows, which the tests compare with the LineModel's
        // colour.
        return fx(() -> row(id).colorPropertyValue().get().getPicker().getColor());
    }

    private Stage dialog(String title) throws InterruptedException
    {
        // Waits for a stage with that title, then returns the first such stage.
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    private static <T extends Node> T find(Parent root, Class<T> type)
    {
        // Returns the first node of the type under root; the tests use it where one such control
        // is expected.
        for (Node n : root.lookupAll("*"))
            if (type.isInstance(n))
                return type.cast(n);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Button okButton(Stage stage)
    {
        // Chooses the button by its text "OK".
        for (Node n : stage.getScene().getRoot().lookupAll(".button"))
            if ("OK".equals(((Button) n).getText()))
                return (Button) n;
        throw new AssertionError("no OK");
    }

    @Test
    void addedOverlaysAreMappedAndScaledByTheirRatio() throws InterruptedException
    {
        // Adds two overlays, one equal to the reference and one at half. At the peak the first
        // must equal the reference value and the second half of it, within a relative 1e-6.
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("half.cnx", 0.5));
        int p = peak();
        double ref = host.getSession().getSpectrum().getData()[p];
        assertEquals(ref, value(ids.get(0), p), 1e-6 * ref);
        assertEquals(0.5 * ref, value(ids.get(1), p), 1e-6 * ref);
        fx(() -> {
            // A ratio of 2 on the half overlay draws it at 2 × 0.5 = 1 times the reference.
            host.getController().getScaleMap().setRatio(ids.get(1), 2.0);
            return null;
        });
        assertEquals(ref, value(ids.get(1), p), 1e-6 * ref);
        assertEquals(2, fx(() -> host.getLinesLayer().getPlots().size()));
        // The session is expected to be marked modified after these changes.
        assertTrue(host.getSession().isModified());
    }

    @Test
    void legendListsEachOverlayWithItsColour() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        LineModel lines = host.getController().getLineModel();
        for (OverlayId id : ids) {
            assertNotNull(row(id));
            // Each row shows the overlay's name, and the swatch, the LineModel and the drawn line
            // all hold the same colour.
            assertEquals(fx(() -> host.getController().getOverlays().getName(id)), fx(() -> row(id).getNameLabel().getText()));
            assertEquals(fx(() -> lines.getColor(id)), swatch(id));
            assertEquals(lines.getColor(id), fx(() -> line(id).getColor(Color.BLACK)));
        }
        // The LineModel keeps the file each overlay came from.
        assertEquals(dir.resolve("b.cnx"), lines.getPath(ids.get(1)));
    }

    @Test
    void theLegendTakesNoWidthEmptyAndLessThanThePlotWithTwoOverlays() throws InterruptedException
    {
        // The category's grandparent is the BorderPane holding the plot and the legend on its
        // right.
        BorderPane area = fx(() -> (BorderPane) category().getParent().getParent());
        // With no overlays the plot fills the whole area, so the legend takes no width.
        await(() -> host.getPlot().getWidth() == area.getWidth());
        add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        // With two overlays the legend on the right has width, while the plot keeps more than half
        // of the area.
        await(() -> host.getPlot().getWidth() > area.getWidth() / 2 && area.getRight().getLayoutBounds().getWidth() > 0);
    }

    @Test
    void everyLegendButtonShowsItsName() throws InterruptedException
    {
        add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        // Collects every legend button whose text is null or blank, and the list must be empty.
        assertEquals(List.of(), fx(() -> FxTestSupport.find(category(), ActionButtonBase.class).stream().filter(b -> b.getText() == null || b.getText().isBlank()).toList()));
    }

    @Test
    void hideOneThenHideAllAndShowAll() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        fx(() -> {
            // Firing the first row's check box hides only that overlay; the second stays shown.
            find(row(ids.get(0)), CheckBox.class).fire();
            return null;
        });
        await(() -> host.getPlot().getShownLines().size() == 1 && host.getPlot().getShownLines().get(0).getKey().equals(ids.get(1)));
        // The same header button toggles: the first click hides every overlay, and the second
        // shows them all again.
        clickHeader(BatchLabels.legendShowHideAllOverlaysActionName$);
        await(() -> host.getPlot().getShownLines().isEmpty());
        clickHeader(BatchLabels.legendShowHideAllOverlaysActionName$);
        await(() -> host.getPlot().getShownLines().size() == 2);
    }

    @Test
    void colourizeGivesDistinctColoursThenOneColour() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8), file("c.cnx", 0.6));
        // Without automatic colour, every new overlay takes the single colour from the
        // preferences.
        Color single = Preferences.getColor("profiler.color.overlaylines");
        LineModel lines = host.getController().getLineModel();
        for (OverlayId id : ids)
            assertEquals(single, fx(() -> lines.getColor(id)));
        clickHeader(BatchLabels.legendAutoColorAllOverlaysActionName$);
        // Auto-colour gives three different colours, checked as a set of size 3, and the legend
        // swatch follows.
        await(() -> new HashSet<>(List.of(lines.getColor(ids.get(0)), lines.getColor(ids.get(1)), lines.getColor(ids.get(2)))).size() == 3);
        assertEquals(fx(() -> lines.getColor(ids.get(2))), swatch(ids.get(2)));
        // Single colour brings every overlay back to the preference colour.
        clickHeader(BatchLabels.legendSingleColorAllOverlaysActionName$);
        await(() -> ids.stream().allMatch(id -> lines.getColor(id).equals(single)));
    }

    @Test
    void automaticColourGivesNewOverlaysPaletteColours() throws InterruptedException
    {
        // With automatic colour turned on before adding, the two new overlays get different
        // colours.
        host.getController().setAutoColor(true);
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        LineModel lines = host.getController().getLineModel();
        assertNotEquals(fx(() -> lines.getColor(ids.get(0))), fx(() -> lines.getColor(ids.get(1))));
    }

    @Test
    void sliderScalesTheDrawnLine() throws InterruptedException
    {
        OverlayId id = add(file("a.cnx", 1.0)).get(0);
        int p = peak();
        double before = value(id, p);
        fx(() -> {
            // The slider value is the ratio: 1.5 scales the drawn line by 1.5 and is stored as the
            // overlay's ratio.
            row(id).getSlider().setValue(1.5);
            return null;
        });
        assertEquals(1.5 * before, value(id, p), 1e-6 * before);
        assertEquals(1.5, host.getController().getOverlays().getRatio(id), 1e-12);
    }

    @Test
    void manualRatioAboveTheMaximumIsRefused() throws InterruptedException
    {
        OverlayId id = add(file("a.cnx", 1.0)).get(0);
        // Opens the scaling-ratio dialog for this overlay and waits for it by title.
        host.execute(new ScalingRatioCommand(host, id));
        Stage stage = dialog(BatchLabels.scalingRatioDialogTitle$);
        fx(() -> {
            // 1000 is above the allowed maximum, so OK is disabled; a value of 3 enables it.
            find(stage.getScene().getRoot(), NumberField.class).setText("1000");
            return null;
        });
        assertTrue(fx(() -> okButton(stage).isDisabled()));
        fx(() -> {
            find(stage.getScene().getRoot(), NumberField.class).setText("3");
            assertFalse(okButton(stage).isDisabled());
            okButton(stage).fire();
            return null;
        });
        await(() -> host.getController().getOverlays().getRatio(id) == 3.0);
        int p = peak();
        // With ratio 3 the line at the peak is three times the reference, and the row's slider
        // shows 3 as well.
        assertEquals(3 * host.getSession().getSpectrum().getData()[p], value(id, p), 1e-6);
        assertEquals(3.0, fx(() -> row(id).getSlider().getValue()), 1e-12);
    }

    @Test
    void removeOneThenAllTakesRowsAndLines() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8), file("c.cnx", 0.6));
        fx(() -> {
            // The row's first menu item removes that overlay: its row, its LineModel line and its
            // plot go, leaving two.
            row(ids.get(1)).getItems().get(0).fire(new ActionEvent());
            return null;
        });
        await(() -> host.getPlot().getShownLines().size() == 2);
        assertNull(row(ids.get(1)));
        assertFalse(host.getController().getLineModel().containsLine(ids.get(1)));
        assertEquals(2, fx(() -> host.getLinesLayer().getPlots().size()));
        // Remove All clears the rest, and the category is hidden once empty.
        clickHeader(BatchLabels.legendRemoveAllOverlaysActionName$);
        await(() -> host.getPlot().getShownLines().isEmpty() && host.getLinesLayer().getPlots().isEmpty());
        assertEquals(0, host.getController().getOverlays().size());
        assertFalse(fx(() -> category().isVisible()));
    }

    @Test
    void overlayAtAnotherFieldStrengthMapsToTheSamePpm() throws InterruptedException
    {
        Spectrum ref = host.getSession().getSpectrum();
        // A probe spectrum at another frequency. Its sweep width is scaled by freq over the
        // reference frequency, so it has the same width in ppm, with twice as many points and a
        // shifted offset.
        double freq = 400.0, sw = ref.getSweepWidth() / ref.getFrequency() * freq;
        int n = 2 * ref.getSize();
        double offset = 2 * ref.getOffset() + 10;
        double[] data = new double[n];
        // This spectrum only provides the axis for toPpm; the data array is filled afterwards and
        // written through a new Spectrum below.
        Spectrum probe = new Spectrum(data, null, freq, sw, offset);
        // Each probe point takes the reference value at the same ppm: its ppm is converted to a
        // fractional reference point, and DataSignal evaluates the reference data there.
        for (int j = 0; j < n; j++) {
            double x = ref.convert(bratenia.ccma.core.units.Unit.PPM, bratenia.ccma.core.units.Unit.PTS, probe.toPpm(j));
            data[j] = new bratenia.ccma.core.fit.curve.model.DataSignal(ref.getData()).evaluate(x);
        }
        OverlayId id = add(write("400.cnx", new Spectrum(data, null, freq, sw, offset))).get(0);
        int p = peak();
        // Mapped back onto the reference axis, the overlay must match the reference at the peak, 3
        // points right and 40 points left, within 1e-6 of the peak value.
        for (int i : new int[] { p, p + 3, p - 40 })
            assertEquals(ref.getData()[i], value(id, i), 1e-6 * ref.getData()[p]);
    }

    /** Runs the window's Overlays > Rescale Overlays… and returns its dialog. */
    private Stage rescale() throws InterruptedException
    {
        fx(() -> {
            // Searches the items of every menu for the one with that text and fires it.
            FxTestSupport.find(host.getWindow().getScene().getRoot(), MenuBar.class).get(0).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(m -> "Rescale Overlays…".equals(m.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        return dialog(BatchLabels.rescaleOverlayDialogLabel$);
    }

    @Test
    void rescaleBringsAHalfOverlayToTheReference() throws InterruptedException
    {
        // An overlay at half the reference; OK with the dialog's defaults should give it a ratio
        // of about 2, within 0.02.
        OverlayId half = add(file("half.cnx", 0.5)).get(0);
        Stage stage = rescale();
        fx(() -> {
            okButton(stage).fire();
            return null;
        });
        await(() -> Math.abs(host.getController().getOverlays().getRatio(half) - 2) < 0.02);
    }

    @Test
    void aCustomRescaleRegionThatItsExclusionCoversIsRefused() throws InterruptedException
    {
        add(file("a.cnx", 1.0));
        Stage custom = rescale();
        fx(() -> {
            // Selects custom scaling; OK is enabled while the fields hold their defaults.
            FxTestSupport.find(custom.getScene().getRoot(), RadioButton.class).stream().filter(r -> r.getText().equals(BatchLabels.customScalingLabel$)).findFirst().orElseThrow().fire();
            List<LabeledTextField> fields = FxTestSupport.find(custom.getScene().getRoot(), LabeledTextField.class);
            assertFalse(okButton(custom).isDisabled());
            // Copying the first field's text into the second makes the exclusion cover the
            // inclusion, which disables OK; the dialog is then hidden without applying.
            fields.get(1).setText(fields.get(0).getText());
            assertTrue(okButton(custom).isDisabled(), "the exclusion covers the inclusion");
            custom.hide();
            return null;
        });
    }

    @Test
    void theCornerShowsTheClickedOverlayAndADoubleClickOpensItsFile() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        LineLegendWidget corner = fx(() -> FxTestSupport.find(host.getWindow().getScene().getRoot(), LineLegendWidget.class).get(0));
        for (int clicks = 1; clicks <= 2; clicks++) {
            // A primary-button click with the loop's click count: 1 first, then 2 for a double
            // click.
            MouseEvent click = new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, false, false, true, null);
            fx(() -> {
                row(ids.get(1)).getNameLabel().fireEvent(click);
                return null;
            });
            if (clicks == 1) {
                // A single click shows the overlay's name and colour in the corner widget.
                assertEquals(fx(() -> host.getController().getOverlays().getName(ids.get(1))), fx(() -> find(corner, Label.class).getText()));
                assertEquals(fx(() -> host.getController().getLineModel().getColor(ids.get(1))), corner.getColor());
            }
        }
        // The double click opens b.cnx as the session's file, while both overlays stay in place.
        await(() -> dir.resolve("b.cnx").equals(host.getSession().getFile()));
        assertEquals(2, fx(() -> host.getController().getOverlays().size()), "the overlays stay");
    }
}
