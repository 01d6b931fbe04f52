/*
 * Opens the Processor window before each test with a 4096-point spectrum and works it through its
 * controls on the FX thread. The spectrum has five Lorentzian peaks, fixed noise, a curved
 * baseline and an axis shifted by SHIFT. Baselines of each type are found with the first combo box
 * and the Find Baseline button. They are then measured by error, the worst gap to the known signal
 * away from the peaks and ends. Other tests load baselines from CNX files, set lambda sliders,
 * re-reference the axis with Set Frequency and undo it, and open files. Results that come later
 * are polled with waitFor.
 */
package bratenia.ccma.processor;

import static bratenia.ccma.FxTestSupport.closeWindows;
import static bratenia.ccma.FxTestSupport.find;
import static bratenia.ccma.FxTestSupport.fx;
import static bratenia.ccma.FxTestSupport.startFx;
import static bratenia.ccma.FxTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.FxTestSupport;
import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.document.options.OpenOptions;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.baseline.ui.ProcessorModel;
import bratenia.ccma.core.display.plot.ContextMenuBase;
import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.ui.baseline.spline.SplineSettingsMenu;
import bratenia.ccma.core.ui.layers.LayerOrder;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.peak.FileDragHandler;
import bratenia.ccma.processor.state.keys.ProcessorProperty;
import bratenia.ccma.processor.view.actions.file.OpenFileAction;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Processor window as Main opens it: display, baseline correction, set frequency, open. */
class ProcessorWindowTest
{
    private static final int N = 4096;
    /**
     * Peak positions in ppm; point(ppm) gives the point each one truly lies at.
     */
    private static final double[] PEAKS = { 1.2, 3.4, 3.6, 5.0, 7.3 };
    /** The axis is off by this much: the peak at 3.4 ppm shows at 3.45. */
    private static final double SHIFT = 0.05;

    /**
     * A new temporary folder for the CNX files each test writes.
     */
    @TempDir
    Path dir;
    private ProcessorWindow processor;

    @BeforeAll
    static void startToolkit()
    {
        // Starts the JavaFX toolkit once for the class, before any window opens.
        startFx();
    }

    @BeforeEach
    void openProcessor()
    {
        // Every test starts with a new Processor showing curved().
        processor = FxTestSupport.open(ProcessingTool.PROCESSOR);
        open(curved());
    }

    @AfterEach
    void close()
    {
        closeWindows();
    }

    private void open(Spectrum s)
    {
        fx(() -> {
            processor.open(s, "curved.cnx");
            return null;
        });
    }

    private static double scale()
    {
        // 4096 * 600 / 6000 = 409.6 points per ppm, so the N points span 10 ppm.
        return N * 600.0 / 6000.0;
    }

    /** The peaks and the noise, without the baseline. */
    private static double[] signal()
    {
        // The fixed seed makes every call give the same noise, so error() can subtract a freshly
        // built copy.
        Random random = new Random(7);
        double[] d = new double[N];
        for (int i = 0; i < N; i++) {
            d[i] = 0.5 * random.nextGaussian();
            for (double ppm : PEAKS) {
                double x = (i - point(ppm)) / 3.0;
                // A Lorentzian of height 400 with a half width of 3 points.
                d[i] += 400 / (1 + x * x);
            }
        }
        return d;
    }

    /** The point of a true shift. */
    private static double point(double ppm)
    {
        // Equal to (10 - ppm) * scale(): 10 ppm is at point 0 and 0 ppm at N. For example, 3.4 ppm
        // is at 6.6 * 409.6 = 2703.36.
        return 0.5 * scale() + (9.5 - ppm) * scale();
    }

    private static double baseline(int i)
    {
        double t = (double) i / N;
        // Starts at 30, reaches 76.25 in the middle and ends near 55, so it is at least 30
        // everywhere.
        return 30 + 40 * Math.sin(Math.PI * t) + 25 * t * t;
    }

    /** The spectrum with a curved baseline; its axis is SHIFT ppm too high. */
    private static Spectrum curved()
    {
        double[] d = signal();
        for (int i = 0; i < N; i++)
            d[i] += baseline(i);
        // The last argument is point(0) plus 0.05 * 409.6, that is 4096 + 20.48 = 4116.48.
        return new Spectrum(d, null, 600, 6000, point(0) + SHIFT * scale());
    }

    /** The largest difference between the data and the signal, away from the peaks and the ends. */
    private static double error(double[] data)
    {
        double[] signal = signal();
        double max = 0;
        // Skips 60 points at each end and within 60 points of any peak; 60 points is about 0.15
        // ppm at 409.6 points per ppm.
        for (int i = 60; i < N - 60; i++) {
            boolean nearPeak = false;
            for (double ppm : PEAKS)
                nearPeak |= Math.abs(i - point(ppm)) < 60;
            if (!nearPeak)
                max = Math.max(max, Math.abs(data[i] - signal[i]));
        }
        return max;
    }

    private static void waitFor(BooleanSupplier done, String what) throws InterruptedException
    {
        // Up to 1200 checks 50 ms apart, about a minute in all, each made on the FX thread. The
        // final check fails with the given text.
        for (int i = 0; i < 1200 && !fx(done::getAsBoolean); i++)
            Thread.sleep(50);
        assertTrue(fx(done::getAsBoolean), what);
    }

    private Button button(String text)
    {
        // Returns the first button in the window's scene with exactly this text; orElseThrow fails
        // the test if there is none.
        return fx(() -> find(processor.shell().getScene().getRoot(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    private void findBaseline(BaselineType type) throws InterruptedException
    {
        ProcessorModel model = processor.getBaselineModel();
        fx(() -> {
            ((ComboBox<Object>) find(processor.shell().getScene().getRoot(), ComboBox.class).get(0)).setValue(type);
            return null;
        });
        fx(() -> {
            button("Find Baseline").fire();
            return null;
        });
        // Compares by identity: the wait ends once currentBaseline() no longer returns the same
        // object as displayedBaseline().
        waitFor(() -> model.currentBaseline() != model.displayedBaseline(), type + " found");
    }

    @Test
    void theDisplayHasItsLayersInOrderAndTheFrequencyMenu()
    {
        List<Integer> orders = fx(() -> processor.getDisplay().getOverlays().stream().map(LayerOrder::getOrder).toList());
        // The display's overlay orders, expected in exactly this sequence.
        assertEquals(List.of(15, 20, 21, 30, 50, 80, 92, 100), orders);
        ContextMenuBase menu = (ContextMenuBase) processor.getDisplay().getContextMenu();
        // Only the simple name of the menu's class is checked.
        assertEquals("FrequencyContextMenu", menu.getClass().getSimpleName());
    }

    @Test
    void theBaselineTabShowsItsControlsAtTheDefaultSizeWhenASpectrumIsOpenedLater()
    {
        // Replaces the window from openProcessor with one laid out while empty, so the spectrum
        // arrives after the first layout.
        closeWindows();
        processor = FxTestSupport.open(ProcessingTool.PROCESSOR);
        javafx.scene.Parent root = processor.shell().getScene().getRoot();
        fx(() -> {
            root.layout();
            return null;
        });
        open(curved());
        double[] bottoms = fx(() -> {
            root.applyCss();
            root.layout();
            // Scene bounds of the first tab pane and of the Find Baseline button, taken after CSS
            // and layout.
            Node tabs = find(root, TabPane.class).get(0), find = button("Find Baseline");
            return new double[] { find.localToScene(find.getLayoutBounds()).getMaxY(), tabs.localToScene(tabs.getLayoutBounds()).getMaxY() };
        });
        assertTrue(bottoms[0] <= bottoms[1], "Find Baseline at " + bottoms[0] + " is cut off by the tab's edge at " + bottoms[1]);
    }

    @Test
    void whittakerAndCmxBaselinesFlattenTheSpectrumAndResetRestoresIt() throws InterruptedException
    {
        // A copy of the raw data, for comparison after correction and reset.
        double[] raw = processor.getSpectrum().getData().clone();
        // The baseline lifts every checked point by more than 30, so the raw error exceeds 30.
        assertTrue(error(raw) > 30, "the baseline is there");
        findBaseline(BaselineType.WHITTAKER_SPLINE);
        double whittaker = error(processor.getSpectrum().getData());
        assertTrue(whittaker < 5, "Whittaker leaves " + whittaker);
        assertTrue(processor.getSession().isModified());
        fx(() -> {
            button("Reset").fire();
            return null;
        });
        // Reset brings back the raw values exactly; point 1000 is the one checked.
        assertEquals(raw[1000], processor.getSpectrum().getData()[1000], 1e-9);
        findBaseline(BaselineType.CMX_SPLINE);
        double cmx = error(processor.getSpectrum().getData());
        assertTrue(cmx < 8, "CMX leaves " + cmx);
    }

    @Test
    void bxrAndLinearBaselinesAreFound() throws InterruptedException
    {
        findBaseline(BaselineType.BXR_SPLINE);
        double bxr = error(processor.getSpectrum().getData());
        fx(() -> {
            button("Reset").fire();
            return null;
        });
        findBaseline(BaselineType.LINEAR);
        double linear = error(processor.getSpectrum().getData());
        // The bounds are 8 for BXR and a much looser 60 for a straight line, which cannot follow
        // the sine-shaped curve.
        assertTrue(bxr < 8, "BXR leaves " + bxr);
        assertTrue(linear < 60, "linear leaves " + linear);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theBaselineLoadsFromACnxFileAndTheLastOneIsReused() throws Exception
    {
        Spectrum other = curved();
        // A Whittaker baseline made with 32 and 1e9 is stored in the spectrum's regions, so the
        // file written below carries it.
        other.regions().add(BaselineCorrection.whittakerBaseline(other, 32, 1e9));
        Path file = dir.resolve("corrected.cnx");
        CnxReader.write(file, new CnxContents(other, null));
        ProcessorModel model = processor.getBaselineModel();
        fx(() -> {
            ((FileDragHandler) model.createBaselinePanel().getOnDragDropped()).drop(List.of(file));
            return null;
        });
        waitFor(() -> model.currentBaseline() != model.displayedBaseline(), "baseline loaded");
        // The type read from the file is Whittaker, and applying it flattens the window's
        // spectrum.
        assertEquals(BaselineType.WHITTAKER_SPLINE, model.currentBaseline().spec().getType());
        assertTrue(error(processor.getSpectrum().getData()) < 5);

        // A new curved spectrum replaces the corrected one, and its baseline model is read again
        // into reopened.
        open(curved());
        ProcessorModel reopened = processor.getBaselineModel();
        fx(() -> {
            // the combo box tells its choice once its skin is made, as it is before a user can choose
            processor.shell().getScene().getRoot().applyCss();
            ((ComboBox<Object>) find(processor.shell().getScene().getRoot(), ComboBox.class).get(0)).setValue(BaselineType.LAST_BASELINE);
            return null;
        });
        // Choosing LAST_BASELINE, with no button press, must apply the baseline used before.
        waitFor(() -> reopened.currentBaseline() != reopened.displayedBaseline(), "last baseline reused");
        assertTrue(error(processor.getSpectrum().getData()) < 5);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theLoadButtonOfTheLastBaselineWithNoneSavedKeepsTheBaselineAndSavesNothing()
    {
        // With all three preferences empty, there is no last baseline to load.
        Preferences.set("processor.baseline.correction.bctype", "");
        Preferences.set("processor.baseline.correction.bcsettings", "");
        Preferences.set("platform.baseline.correction.lastused.breakpoints", "");
        ProcessorModel model = processor.getBaselineModel();
        fx(() -> {
            processor.shell().getScene().getRoot().applyCss();
            ((ComboBox<Object>) find(processor.shell().getScene().getRoot(), ComboBox.class).get(0)).setValue(BaselineType.LAST_BASELINE);
            button("Load baseline breakpoints").fire();
            return null;
        });
        // Nothing was applied, so the displayed and current baselines stay the same object and
        // both preferences stay empty.
        assertSame(model.displayedBaseline(), model.currentBaseline());
        assertTrue(Preferences.isEmpty("processor.baseline.correction.bctype"));
        assertTrue(Preferences.isEmpty("platform.baseline.correction.lastused.breakpoints"));
    }

    /** Opens the spline settings menu of the type and gives its slider of lambda (log10) once it is drawn. */
    @SuppressWarnings("unchecked")
    private Slider showLambdaSlider(BaselineType type)
    {
        return fx(() -> {
            javafx.scene.Parent root = processor.shell().getScene().getRoot();
            root.applyCss();
            ((ComboBox<Object>) find(root, ComboBox.class).get(0)).setValue(type);
            // The settings button has no text, so it is found by its tooltip.
            find(root, Button.class).stream().filter(b -> b.getTooltip() != null && "Baseline settings".equals(b.getTooltip().getText()))
                .findFirst().orElseThrow().fire();
            SplineSettingsMenu menu = settingsMenu();
            // BXR has its own slider; any other type given uses the Whittaker one.
            Slider slider = type == BaselineType.BXR_SPLINE ? menu.bxrSlider() : menu.whittakerSlider();
            // The menu is a separate window; its scene is styled and laid out so the slider's
            // track has bounds for a click.
            slider.getScene().getRoot().applyCss();
            slider.getScene().getRoot().layout();
            return slider;
        });
    }

    private static SplineSettingsMenu settingsMenu()
    {
        return (SplineSettingsMenu) Window.getWindows().stream().filter(w -> w instanceof SplineSettingsMenu).findFirst().orElseThrow();
    }

    @Test
    void aLambdaSetByAnArrowKeyOrATrackClickIsTheOneApplied() throws InterruptedException
    {
        ProcessorModel model = processor.getBaselineModel();
        Slider whittaker = showLambdaSlider(BaselineType.WHITTAKER_SPLINE);
        double shown = fx(() -> {
            // The slider holds log10 of lambda. One RIGHT press moves it off the mid value, and 10
            // to that power is the lambda shown.
            whittaker.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false));
            settingsMenu().hide();
            return Math.pow(10, whittaker.getValue());
        });
        assertNotEquals(BaselineCorrection.whittakerLambdaMid, shown, "the key moved the slider");
        fx(() -> {
            button("Find Baseline").fire();
            return null;
        });
        waitFor(() -> model.currentBaseline() != model.displayedBaseline(), "Whittaker found");
        // The found baseline's spec must carry the same lambda, to a relative 1e-12.
        assertEquals(shown, (double) model.currentBaseline().spec().getParameters().get("wh_spline.lambda"), shown * 1e-12);

        fx(() -> {
            // Reset before the type is switched to BXR.
            button("Reset").fire();
            return null;
        });
        Slider bxr = showLambdaSlider(BaselineType.BXR_SPLINE);
        double clicked = fx(() -> {
            Node track = bxr.lookup(".track");
            Bounds b = track.localToScene(track.getLayoutBounds());
            // A point 90 percent of the way along the track, on its centre line.
            double x = b.getMinX() + 0.9 * b.getWidth(), y = b.getCenterY();
            // A press with the primary button down, then a release, make one click on the track.
            track.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, x, y, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            track.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, x, y, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, false, null));
            return Math.pow(10, bxr.getValue());
        });
        assertNotEquals(BaselineCorrection.bxrLambdaMid, clicked, "the click moved the slider");
        // The menu's settings snapshot must hold the lambda that the click set.
        assertEquals(clicked, (double) fx(() -> settingsMenu().settingsSnapshot().get("bxr_spline.lambda")), clicked * 1e-12);
    }

    @Test
    void aDisposedDisplayIsNotDrawnAgainWhenAModuletIsInstalled()
    {
        Canvas canvas = fx(() -> find(processor.getChart(), Canvas.class).get(0));
        Color corner = fx(() -> {
            // After dispose, the canvas is painted red by hand. If the MODULET_INSTALLED event
            // redrew the display, pixel (1, 1) would no longer be red.
            processor.getDisplay().dispose();
            canvas.getScene().getRoot().applyCss();
            canvas.getScene().getRoot().layout();
            canvas.getGraphicsContext2D().setFill(Color.RED);
            canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            processor.getSession().fire(ProcessorProperty.MODULET_INSTALLED);
            return canvas.snapshot(null, null).getPixelReader().getColor(1, 1);
        });
        assertEquals(Color.RED, corner);
    }

    @Test
    void aCnxFileWithoutABaselineShowsThePanesMessage() throws Exception
    {
        Path file = dir.resolve("plain.cnx");
        // The file holds the spectrum with no baseline regions.
        CnxReader.write(file, new CnxContents(curved(), null));
        fx(() -> {
            ((FileDragHandler) processor.getBaselineModel().createBaselinePanel().getOnDragDropped()).drop(List.of(file));
            return null;
        });
        // The drop must raise an alert with this title; the alert is then hidden.
        Stage alert = waitForWindow("No Baseline Correction Found");
        fx(() -> {
            alert.hide();
            return null;
        });
    }

    @Test
    void setFrequencyMovesTheAxisAndUndoesIt() throws InterruptedException
    {
        SpectrumChart chart = processor.getChart();
        Spectrum s = processor.getSpectrum();
        // x is the pixel of the true 3.4 ppm peak, and clicked is the data point the chart gives
        // back for that pixel. before is the ppm now shown there, near 3.45 because of SHIFT.
        double peak = point(3.4), x = fx(() -> chart.toPixelX(peak));
        double clicked = fx(() -> chart.toDataX(x, true)), before = s.convert(Unit.PTS, Unit.PPM, clicked);
        fx(() -> {
            // Moving the mouse to x gives the context menu that position.
            chart.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, x, 100, 0, 0, MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
            ContextMenuBase menu = (ContextMenuBase) processor.getDisplay().getContextMenu();
            menu.show(chart, 0, 0);
            MenuItem item = menu.getItems().get(0);
            menu.hide();
            // The first item carries the ppm under the cursor as its user data.
            assertEquals(before, (Double) item.getUserData(), 1e-9);
            // The item is fired later, so this block returns before the Set Frequency dialog
            // opens.
            bratenia.utils.fx.UiThread.runLater(item::fire);
            return null;
        });
        Stage dialog = waitForWindow("Set Frequency");
        fx(() -> {
            find(dialog.getScene().getRoot(), TextField.class).get(0).setText("3.4");
            find(dialog.getScene().getRoot(), Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        // After OK, the clicked point must read 3.4 ppm, and the true peak must lie within 5
        // points of 3.4.
        waitFor(() -> Math.abs(s.convert(Unit.PTS, Unit.PPM, clicked) - 3.4) < 1e-9, "re-referenced");
        assertEquals(3.4, s.convert(Unit.PTS, Unit.PPM, peak), 5 / scale());
        assertTrue(processor.getSession().isModified());
        fx(() -> {
            processor.undo();
            return null;
        });
        // Undo puts the axis back to the ppm it showed before.
        assertEquals(before, s.convert(Unit.PTS, Unit.PPM, clicked), 1e-9);
    }

    @Test
    void openFileActionShowsTheFileAndSendToProcessorKeepsWorking() throws Exception
    {
        Path file = dir.resolve("opened.cnx");
        CnxReader.write(file, new CnxContents(curved(), null));
        Spectrum before = processor.getSpectrum();
        fx(() -> {
            // OpenFileAction is given the file through the "opened.file" option.
            processor.execute(new OpenFileAction(processor, new OpenOptions(Map.of("opened.file", file))));
            return null;
        });
        waitFor(() -> processor.getSpectrum() != before, "file opened");
        assertEquals(N, processor.getSpectrum().getSize());
        assertTrue(processor.shell().getTitle().endsWith("opened.cnx"));
        // The spectrum shown must also be the controller's reference, and a baseline model must
        // exist for it.
        assertSame(processor.getSpectrum(), processor.getController().getReference());
        assertNotEquals(null, processor.getBaselineModel());
    }
}
