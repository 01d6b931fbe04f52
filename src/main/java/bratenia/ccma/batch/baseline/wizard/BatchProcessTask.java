package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog.DialogButton;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Processor's batch processing: the wizard, then each chosen file phased automatically, its baseline corrected and
 * saved, with progress and cancel. A saved file holds the phased points and the baseline, which is subtracted when the
 * file is opened.
 */
public final class BatchProcessTask extends Task
{
    private final ProcessorContext processor;
    private String report;

    public BatchProcessTask(ProcessorContext processor)
    {
        super(false, false);
        this.processor = processor;
    }

    /** What the last run did, one line a file; null before a run ends. */
    public String getReport()
    {
        return report;
    }

    @Override
    public void run()
    {
        super.run();
        AtomicReference<WizardContext> wizard = new AtomicReference<>();
        UiThread.runAndWait(() -> wizard.set(new WizardContext(processor)));
        BaselineModel model = (BaselineModel) wizard.get().show();
        if (model == null) {
            setCancelled(true);
            return;
        }
        List<Path> files = model.getFiles();
        List<String> lines = new ArrayList<>();
        ProgressDialog progress = ProgressDialog.create(Messages.batchProcessWizTitle$, processor.getWindow(), DialogButton.CANCEL, false);
        try {
            for (Path file : files) {
                if (progress.getCancelFlag().isCancelled()) {
                    setCancelled(true);
                    lines.add("Cancelled: " + (files.size() - lines.size()) + " file(s) left as they were.");
                    break;
                }
                lines.add(file.getFileName() + ": " + process(model, file));
                progress.getProgress().setValue((double) lines.size() / files.size());
            }
        }
        finally {
            progress.close();
        }
        report = String.join("\n", lines);
        Log.info(report);
        UiThread.run(() -> processor.status().showMessage(lines.isEmpty() ? "" : lines.get(lines.size() - 1)));
    }

    /** Phases the file, corrects its baseline and saves it; tells what it did. */
    private static String process(BaselineModel model, Path file)
    {
        CnxContents contents = CnxReader.read(file);
        if (contents == null)
            return "not read: " + CnxReader.check(file).getMessage();
        Spectrum spectrum = contents.getSpectrumData();
        double[] phase = autoPhase(spectrum, model.isZeroPhaseOnly());
        spectrum.regions().clear();
        spectrum.load(false, true);
        Baseline baseline = BaselineCorrection.findBaseline(model.getAutoBaseline(), spectrum);
        if (baseline != null)
            spectrum.regions().add(baseline);
        spectrum.load(false, false);
        try {
            CnxReader.write(file, new CnxContents(spectrum, contents.getClusterModel()));
        }
        catch (IOException e) {
            Log.error("cannot save " + file, e);
            return "not saved: " + e.getMessage();
        }
        return String.format("phased by %.1f° (zero order) and %.1f° (first order), %s, saved", Math.toDegrees(phase[0]), Math.toDegrees(phase[1]),
            baseline == null ? "no baseline found" : "baseline corrected");
    }

    /**
     * Phases the spectrum's points by the best {@link #score}; a spectrum without an imaginary part cannot be phased and
     * is left as it is. The phase of point i is p0 + p1 (i / (n - 1) - 1/2).
     * @param zeroOnly whether only the zero-order phase p0 is changed
     * @return {p0, p1} in radians
     */
    static double[] autoPhase(Spectrum spectrum, boolean zeroOnly)
    {
        double[] re = spectrum.getData().clone(), im = spectrum.getImaginary();
        double[] best = { 0, 0 };
        if (Arrays.stream(im).allMatch(v -> v == 0))
            return best;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int a = 0; a < 36; a++)
            for (int b = zeroOnly ? 0 : -12; b <= (zeroOnly ? 0 : 12); b++) {
                double score = score(re, im, Math.toRadians(10 * a), Math.toRadians(30 * b));
                if (score > bestScore) {
                    bestScore = score;
                    best = new double[] { Math.toRadians(10 * a), Math.toRadians(30 * b) };
                }
            }
        for (double step = Math.toRadians(10); step > 1e-5; step /= 2)
            for (boolean moved = true; moved; ) {
                moved = false;
                for (double[] d : new double[][] { { step, 0 }, { -step, 0 }, { 0, 3 * step }, { 0, -3 * step } }) {
                    if (zeroOnly && d[1] != 0)
                        continue;
                    double score = score(re, im, best[0] + d[0], best[1] + d[1]);
                    if (score > bestScore) {
                        bestScore = score;
                        best = new double[] { best[0] + d[0], best[1] + d[1] };
                        moved = true;
                    }
                }
            }
        double[] real = new double[re.length], imaginary = new double[re.length];
        for (int i = 0; i < re.length; i++) {
            double t = angle(best, i, re.length), c = Math.cos(t), s = Math.sin(t);
            real[i] = re[i] * c - im[i] * s;
            imaginary[i] = re[i] * s + im[i] * c;
        }
        spectrum.setPoints(real, imaginary);
        best[0] = Math.IEEEremainder(best[0], 2 * Math.PI);
        return best;
    }

    private static double angle(double[] phase, int i, int n)
    {
        return phase[0] + phase[1] * ((double) i / (n - 1) - 0.5);
    }

    /**
     * Chen et al.'s criterion (J. Magn. Reson. 158 (2002) 164): minus the entropy of the first derivative of the real
     * part, less a penalty on its negative points, squared and scaled by the largest squared magnitude (which no phase
     * changes). With a weight of one the penalty tells a spectrum from its negative; more would trade the peaks' shape
     * for lifting the noise between them.
     */
    private static double score(double[] re, double[] im, double p0, double p1)
    {
        double[] phase = { p0, p1 }, r = new double[re.length];
        double max = 0, sum = 0, entropy = 0, penalty = 0;
        for (int i = 0; i < re.length; i++) {
            double t = angle(phase, i, re.length);
            r[i] = re[i] * Math.cos(t) - im[i] * Math.sin(t);
            max = Math.max(max, re[i] * re[i] + im[i] * im[i]);
            penalty += r[i] < 0 ? r[i] * r[i] : 0;
            sum += i > 0 ? Math.abs(r[i] - r[i - 1]) : 0;
        }
        for (int i = 1; i < r.length; i++) {
            double h = Math.abs(r[i] - r[i - 1]) / sum;
            entropy -= h > 0 ? h * Math.log(h) : 0;
        }
        return -entropy - penalty / max;
    }
}
