/*
 * Drives the Processor's batch wizard end to end. Each test writes .cnx files into a temporary
 * directory, opens the wizard from the Batch menu and steps through it with its buttons. It then
 * waits until the Processor's status line shows the last file, which marks the end of the run. The
 * synthetic spectra come from a fixed-seed generator with known peaks, baseline and phase error,
 * so the saved files can be checked point by point against a clean copy. Every UI read and action
 * goes through fx, and every wait goes through waitFor, which polls from the test thread.
 */
package bratenia.ccma.batch.baseline.wizard;

import static bratenia.ccma.FxTestSupport.closeWindows;
import static bratenia.ccma.FxTestSupport.find;
import static bratenia.ccma.FxTestSupport.fx;
import static bratenia.ccma.FxTestSupport.startFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.FxTestSupport;
import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.ui.control.window.WizardWindow;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.ui.controls.ResizableTextFlow;
import bratenia.ccma.processor.ProcessorWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Processor's batch processing as a user runs it from the Batch menu: files phased, baselines corrected, saved. */
class BatchProcessTest
{
    /**
     * Number of points per synthetic spectrum. PEAKS holds the peak centres as point indices into
     * it.
     */
    private static final int N = 4096;
    private static final double[] PEAKS = { 700, 1500, 2100, 2900, 3500 };
    private static final Path SAMPLE = Path.of("src/main/resources/profiler.cnx");

    @TempDir
    Path dir;
    private ProcessorWindow processor;

    @BeforeAll
    static void startToolkit()
    {
        startFx();
    }

    @BeforeEach
    void openProcessor()
    {
        processor = FxTestSupport.open(ProcessingTool.PROCESSOR);
    }

    @AfterEach
    void close()
    {
        closeWindows();
    }

    private static double baseline(int i)
    {
        // A curved baseline over t = i/N: 30 at the start, 30 + 40 + 6.25 = 76.25 at the middle
        // and about 55 at the end.
        double t = (double) i / N;
        return 30 + 40 * Math.sin(Math.PI * t) + 25 * t * t;
    }

    /** Absorption peaks, noise in both parts and a curved baseline, with the peaks' dispersion as the imaginary part, phased wrong by p0 + p1 (i/(N-1) - 1/2) degrees. */
    private static Spectrum spectrum(double p0, double p1, boolean withBaseline)
    {
        // A fixed seed of 3 makes every call produce the same noise. The first test relies on this
        // when it compares files against spectrum(0, 0, false).
        Random random = new Random(3);
        double[] re = new double[N], im = new double[N];
        for (int i = 0; i < N; i++) {
            double a = 0.5 * random.nextGaussian() + (withBaseline ? baseline(i) : 0), d = 0.5 * random.nextGaussian();
            for (double c : PEAKS) {
                // A Lorentzian of height 400 and half-width 3 points. Absorption a is 400 at the
                // centre, while dispersion d is zero there and ±200 three points away.
                double x = (i - c) / 3.0;
                a += 400 / (1 + x * x);
                d += 400 * x / (1 + x * x);
            }
            // The phase error in degrees runs linearly from p0 - p1/2 at the first point to p0 +
            // p1/2 at the last. For example, p0 = 70 and p1 = 100 give 20° to 120°.
            double t = Math.toRadians(p0 + p1 * ((double) i / (N - 1) - 0.5));
            // Multiplies a + i·d by e^(-it), so a phaser must turn each point back by t to recover
            // a as the real part.
            re[i] = a * Math.cos(t) + d * Math.sin(t);
            im[i] = -a * Math.sin(t) + d * Math.cos(t);
        }
        return new Spectrum(re, im, 600, 6000, N / 2.0);
    }

    /** The sample spectrum phased wrong by p0 + p1 (i/(n-1) - 1/2) degrees; its dispersion is the Hilbert transform of its points. */
    private static Spectrum sample(double p0, double p1)
    {
        Spectrum s = CnxReader.read(SAMPLE).getSpectrumData();
        double[] a = s.getData(), re = new double[a.length], im = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            double d = 0, t = Math.toRadians(p0 + p1 * ((double) i / (a.length - 1) - 0.5));
            // A discrete Hilbert transform. Only points j of the opposite parity to i are summed,
            // so i - j is odd and never zero. The double loop is quadratic in the number of
            // points.
            for (int j = (i + 1) % 2; j < a.length; j += 2)
                d += 2 * a[j] / (Math.PI * (i - j));
            // Applies the same rotation as spectrum(), so the sample's real points come back once
            // the phase error is undone.
            re[i] = a[i] * Math.cos(t) + d * Math.sin(t);
            im[i] = -a[i] * Math.sin(t) + d * Math.cos(t);
        }
        s.setPoints(re, im);
        return s;
    }

    private Path write(String name, Spectrum spectrum) throws Exception
    {
        Path file = dir.resolve(name);
        CnxReader.write(file, new CnxContents(spectrum, null));
        return file;
    }

    private List<Path> files(int count, double p0, double p1) throws Exception
    {
        List<Path> files = new ArrayList<>();
        // Each file gets 20° more zero-order error than the one before, for example 70°, 90° and
        // 110° for p0 = 70.
        for (int i = 0; i < count; i++)
            files.add(write("s" + i + ".cnx", spectrum(p0 + 20 * i, p1, true)));
        return files;
    }

    /** The spectrum of the file as the Processor opens it. */
    private static Spectrum opened(Path file)
    {
        Spectrum s = new Spectrum(CnxReader.read(file));
        s.load(true, true);
        return s;
    }

    private static void waitFor(Callable<Boolean> done, String what) throws InterruptedException
    {
        // Polls up to 1200 times, 50 ms apart, for about 60 seconds in all, evaluating each check
        // on the FX thread. The final check fails the test with the given description.
        for (int i = 0; i < 1200 && !fx(done); i++)
            Thread.sleep(50);
        assertTrue(fx(done), "timed out waiting for " + what);
    }

    private static Button button(Stage stage, String text)
    {
        // Finds the first button in the scene whose text matches exactly, and throws when there is
        // none.
        return find(stage.getScene().getRoot(), Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static void press(Stage stage, String text) throws InterruptedException
    {
        // Waits for the button to be enabled, then looks it up again and fires it on the FX
        // thread.
        waitFor(() -> !button(stage, text).isDisabled(), text + " enabled");
        fx(() -> {
            button(stage, text).fire();
            return null;
        });
    }

    /** Opens the wizard from the Processor's Batch menu and chooses the files. */
    private WizardWindow start(List<Path> files) throws InterruptedException
    {
        fx(() -> {
            // Fires the first item of the menu titled Batch in the Processor's menu bar.
            find(processor.getWindow().getScene().getRoot(), MenuBar.class).get(0).getMenus().stream().filter(m -> m.getText().equals("Batch"))
                .findFirst().orElseThrow().getItems().get(0).fire();
            return null;
        });
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof WizardWindow && w.isShowing()), "the wizard");
        WizardWindow w = fx(() -> (WizardWindow) Window.getWindows().stream().filter(x -> x instanceof WizardWindow).findFirst().orElseThrow());
        // Before any files are chosen, Next must be disabled.
        assertTrue(fx(() -> button(w, "Next >").isDisabled()), "no files chosen: the step cannot go on");
        fx(() -> {
            find(w.getScene().getRoot(), FileSelector.class).get(0).setChosen(files);
            return null;
        });
        // Leaves the wizard on the step after file selection.
        press(w, "Next >");
        return w;
    }

    private String status()
    {
        return fx(() -> processor.status().getText());
    }

    @Test
    void filesComePhasedAndFlatAndTheSummaryListsTheSteps() throws Exception
    {
        List<Path> files = files(3, 70, 100);
        WizardWindow w = start(files);
        // Two more Next presses reach the summary step. Its text is gathered from every Text node
        // inside its text flows.
        press(w, "Next >");
        press(w, "Next >");
        Callable<String> text = () -> find(w.getScene().getRoot(), ResizableTextFlow.class).stream()
            .flatMap(f -> find(f, Text.class).stream()).map(Text::getText).collect(Collectors.joining());
        waitFor(() -> text.call().contains("Phase the spectra automatically."), "the steps in the summary");
        String summary = fx(text);
        assertTrue(summary.contains("Phase the spectra automatically.") && summary.contains("spline baseline"), summary);
        assertTrue(summary.contains("2 steps") && summary.contains("3 files"), summary);
        press(w, "Finish");
        // The run counts as done once the status starts with the name of the last file, s2.cnx.
        waitFor(() -> processor.status().getText().startsWith("s2.cnx"), "the run");
        // Same seeded noise, with no baseline and no phase error: the reference that the corrected
        // files are compared with.
        double[] clean = spectrum(0, 0, false).getData();
        for (Path file : files) {
            double[] data = opened(file).getData();
            // Each peak must return to height 400 within 20, which requires the phase error at
            // that point to be undone.
            for (double c : PEAKS)
                assertEquals(400, data[(int) c], 20, "the peak at " + c + " of " + file.getFileName());
            // Points more than 60 from every peak and from both ends must match the clean spectrum
            // within 8. That requires the baseline, which reaches about 76 mid-spectrum, to have
            // been removed.
            for (int i = 60; i < N - 60; i++) {
                final int p = i;
                if (java.util.Arrays.stream(PEAKS).allMatch(c -> Math.abs(p - c) > 60))
                    assertEquals(clean[i], data[i], 8, "flat at " + i + " of " + file.getFileName());
            }
        }
    }

    @Test
    void theSampleComesBackInPhaseAndWithoutItsImaginaryPartIsLeftAsItWas() throws Exception
    {
        // A plain copy of the sample, which must come back unchanged, as the closing assertion's
        // message says.
        Path copy = Files.copy(SAMPLE, dir.resolve("copy.cnx"));
        WizardWindow w = start(List.of(copy, write("dephased.cnx", sample(40, 30))));
        press(w, "Next >");
        press(w, "Next >");
        press(w, "Finish");
        waitFor(() -> processor.status().getText().startsWith("dephased.cnx"), "the run");
        // Commas become dots first, so a status written with a decimal comma still parses. Both
        // angles must be within 3° of the 40° and 30° that were applied.
        Matcher m = Pattern.compile("phased by (.+)° \\(zero order\\) and (.+)° \\(first order\\)").matcher(status().replace(',', '.'));
        assertTrue(m.find(), status());
        assertEquals(40, Double.parseDouble(m.group(1)), 3, status());
        assertEquals(30, Double.parseDouble(m.group(2)), 3, status());
        assertArrayEquals(CnxReader.read(SAMPLE).getSpectrumData().getData(), new Spectrum(CnxReader.read(copy)).getData(), 1e-9, "no imaginary part: not phased");
    }

    @Test
    void zeroOrderOnlyKeepsTheFirstOrderPhaseAndTheStepRefusesACnxWithoutBaseline() throws Exception
    {
        // First-order error of 80°. Between peaks 700 and 3500 that gives 80 × 2800 / 4095 ≈ 54.7°
        // of spread.
        Path file = write("z.cnx", spectrum(40, 80, true));
        Spectrum withBaseline = spectrum(0, 0, true);
        // Adds a Whittaker spline baseline region found with default parameters, so kept.cnx
        // carries a baseline and bare.cnx does not.
        withBaseline.regions().add(BaselineCorrection.findBaseline(new BaselineSpec(BaselineType.WHITTAKER_SPLINE,
            BaselineCorrection.defaultParameters(BaselineType.WHITTAKER_SPLINE, "")), withBaseline));
        Path kept = write("kept.cnx", withBaseline), bare = write("bare.cnx", spectrum(0, 0, false));
        WizardWindow w = start(List.of(file));
        fx(() -> {
            // Chooses the zero-order-only option before leaving the first step.
            find(w.getScene().getRoot(), RadioButton.class).stream().filter(r -> r.getText().startsWith("Zero-order")).findFirst().orElseThrow().fire();
            return null;
        });
        press(w, "Next >");
        BcBaselineStep step = fx(() -> find(w.getScene().getRoot(), BcBaselineStep.class).get(0));
        BaselineModel model = fx(() -> (BaselineModel) step.getWizard().getModel());
        // Records the auto baseline before loading, to show later that the refused file changes
        // nothing.
        BaselineSpec before = fx(model::getAutoBaseline);
        fx(() -> {
            step.loadBaseline(bare);
            return null;
        });
        waitFor(() -> Window.getWindows().stream().anyMatch(x -> x instanceof Stage && "No Baseline Correction Found".equals(((Stage) x).getTitle())), "the refusal");
        fx(() -> {
            // Filters a copy of the window list, because hiding a window changes the live list.
            new ArrayList<>(Window.getWindows()).stream().filter(x -> "No Baseline Correction Found".equals(((Stage) x).getTitle())).forEach(Window::hide);
            return null;
        });
        assertEquals(before, fx(model::getAutoBaseline), "a .cnx without a baseline is refused");
        fx(() -> {
            step.loadBaseline(kept);
            return null;
        });
        // Loading a file that has a baseline is expected to fill the breakPointsString parameter
        // of the auto baseline.
        waitFor(() -> model.getAutoBaseline().getParameters().get("breakPointsString") != null, "the breakpoints of the file");
        press(w, "Next >");
        press(w, "Finish");
        waitFor(() -> processor.status().getText().startsWith("z.cnx"), "the run");
        Spectrum before2 = spectrum(40, 80, true), after = new Spectrum(CnxReader.read(file));
        double[] turns = new double[PEAKS.length];
        for (int k = 0; k < PEAKS.length; k++) {
            int i = (int) PEAKS[k];
            // The phase turn at each peak is the change in the angle of (real, imaginary).
            // IEEEremainder folds it into -180°..180°.
            turns[k] = Math.atan2(after.getImaginary()[i], after.getData()[i]) - Math.atan2(before2.getImaginary()[i], before2.getData()[i]);
            turns[k] = Math.toDegrees(Math.IEEEremainder(turns[k], 2 * Math.PI));
        }
        // Equal turns at every peak mean only a constant, zero-order correction was applied.
        for (double t : turns)
            assertEquals(turns[0], t, 0.5, "one turn at every peak: the first-order phase is left");
        // Peaks 0 and 4 cannot both be near 400 while the 54.7° first-order spread between them
        // remains.
        assertFalse(opened(file).getData()[(int) PEAKS[0]] > 390 && opened(file).getData()[(int) PEAKS[4]] > 390, "the first-order error is still there");
        // The saved file must hold exactly one region: the baseline from the loaded breakpoints.
        assertEquals(1, CnxReader.read(file).getSpectrumData().regions().size(), "the baseline of the loaded breakpoints is kept");
    }

    @Test
    void cancellingLeavesTheFilesAsTheyWere() throws Exception
    {
        List<Path> files = files(3, 30, 0);
        // Keeps the raw bytes of every file for comparison after the cancel.
        List<byte[]> contents = new ArrayList<>();
        for (Path f : files)
            contents.add(Files.readAllBytes(f));
        WizardWindow w = start(files);
        press(w, "Next >");
        press(w, "Next >");
        fx(() -> {
            // When a new stage titled Batch Processing appears, other than the wizard, all of its
            // buttons are fired at once, which cancels the run.
            Window.getWindows().addListener((ListChangeListener<Window>) c -> {
                while (c.next())
                    for (Window added : c.getAddedSubList())
                        if (!(added instanceof WizardWindow) && added instanceof Stage && "Batch Processing".equals(((Stage) added).getTitle()))
                            find(((Stage) added).getScene().getRoot(), Button.class).forEach(Button::fire);
            });
            return null;
        });
        press(w, "Finish");
        waitFor(() -> processor.status().getText().startsWith("Cancelled"), "the cancel");
        for (int i = 0; i < files.size(); i++)
            assertArrayEquals(contents.get(i), Files.readAllBytes(files.get(i)), files.get(i) + " untouched");
        // The status must still count all 3 files.
        assertTrue(status().contains("3 file(s)"), status());
    }
}
