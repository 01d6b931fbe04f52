/*
 * Runs one batch operation of the Profiler from start to end. run() checks what the mode needs,
 * builds the matching wizard on the UI thread, takes its BatchEditModel and then passes each
 * chosen CNX file, in order, to process() under a cancellable progress dialog. process() reads the
 * file, sends it to the step for the mode, writes the changed spectrum and profile back, and
 * returns one line of the report. In AUTOFIT mode, save() adds each written attempt to the
 * synchronized fits list from pool threads, and writeFitReport() reads that list once all files
 * are done.
 */
package bratenia.ccma.h.batch.autofit;

import bratenia.ccma.batchedit.steps.AutoFitWizard;
import bratenia.ccma.batchedit.steps.BatchAlignWizard;
import bratenia.ccma.batchedit.steps.BatchConcentrationOptimizer;
import bratenia.ccma.batchedit.steps.BatchEditModel;
import bratenia.ccma.batchedit.steps.BatchEditModel.ClearTarget;
import bratenia.ccma.batchedit.steps.BatchEditWizard;
import bratenia.ccma.batchedit.steps.BatchProfileImport;
import bratenia.ccma.batchedit.steps.CompoundSnapWizard;
import bratenia.ccma.batchedit.steps.LegacyAutoFitWizard;
import bratenia.ccma.concentration.fitting.AutoFitSettings;
import bratenia.ccma.concentration.fitting.AutoSnapTask;
import bratenia.ccma.concentration.fitting.ConcentrationFittingTask;
import bratenia.ccma.concentration.fitting.FitSettings;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.compounds.ProfileRegistry;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundRecord;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog.DialogButton;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.clusters.actions.fitting.AutoFitFactory;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.spreadsheet.SpreadsheetWriter;
import bratenia.utils.task.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Runs a batch wizard of the Profiler and then, in the background, its operation on every chosen CNX file: each file
 * is changed, saved in place (the automated fit saves its attempts next to it and writes the wizard's fit report) and
 * listed in the report shown at the end.
 */
public final class BatchRunner extends Task
{
    /** The batch operations the Profiler offers. */
    public enum BatchMode
    {
        /**
         * Each constant picks a wizard in createWizard() and a branch in process(). LEGACY_AUTOFIT
         * and AUTOFIT both reach autoFit() through the default branch, and only AUTOFIT writes the
         * fit report after the files.
         */
        LEGACY_AUTOFIT, AUTOFIT, EDIT, PROFILE_IMPORT, CONCENTRATION_FIT, COMPOUND_SNAPPING, SPECTRAL_ALIGNMENT
    }

    private final BatchContext context;
    private final BatchMode mode;
    /**
     * Set by run() only in SPECTRAL_ALIGNMENT mode, from the project's selected cluster. process()
     * checks each file's profile for it, and align() shifts by it; in other modes it stays null.
     */
    private ClusterEntry alignedCluster;
    /**
     * Where the selected compound puts the aligned cluster, in ppm. align() measures each file's
     * shift from this value plus the cluster's phase offset in that file.
     */
    private double predictedPpm;
    private String report;
    /**
     * Synchronized because save() adds to it from the thread pool of autoFit(). It collects every
     * saved attempt, across all files, for writeFitReport().
     */
    private final List<Fit> fits = Collections.synchronizedList(new ArrayList<>());

    /** A fitted file of the automated fit, made from the source file. */
    private record Fit(Path source, Path file, ClusterModel profile, Set<ClusterId> compounds)
    {
    }

    public BatchRunner(BatchContext context, BatchMode mode)
    {
        super(false, false);
        this.context = context;
        this.mode = mode;
    }

    public BatchMode getMode()
    {
        return mode;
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
        // Alignment needs a selected compound and cluster before the wizard opens. Without them
        // the user is warned and the task ends as cancelled, with no report.
        if (mode == BatchMode.SPECTRAL_ALIGNMENT) {
            Compound compound = context.getProject().getCompound();
            alignedCluster = context.getProject().getCluster();
            if (compound == null || alignedCluster == null) {
                Alerts.show(context.getOwnerWindow(), "Select the compound whose cluster the spectra are aligned by.", "Batch Spectral Alignment", Alerts.WARNING, false);
                setCancelled(true);
                return;
            }
            // For example, a compound that puts this cluster at 3.21 ppm gives predictedPpm = 3.21
            // for every file.
            predictedPpm = compound.getClusterPosition(alignedCluster.getIndex());
        }
        AtomicReference<Wizard> wizard = new AtomicReference<>();
        // The wizard is built inside a UI-thread call, and the AtomicReference carries it out
        // because a lambda cannot assign a local variable.
        UiThread.runAndWait(() -> wizard.set(createWizard()));
        BatchEditModel model = (BatchEditModel) wizard.get().show();
        // A null model means the wizard was not finished, so no file is touched.
        if (model == null) {
            setCancelled(true);
            return;
        }
        List<Path> files = new ArrayList<>(model.getCnxFiles());
        List<String> lines = new ArrayList<>();
        ProgressDialog progress = ProgressDialog.create(wizard.get().getStage().getTitle(), context.getOwnerWindow(), DialogButton.CANCEL, true);
        try {
            for (Path file : files) {
                // Cancellation is checked only between files, so the file being worked on is still
                // finished and saved. Each processed file has added one line, so the number left
                // is the file count minus the lines: with 10 files and 3 done, it reports 7 left
                // as they were.
                if (progress.getCancelFlag().isCancelled()) {
                    lines.add("Cancelled: " + (files.size() - lines.size()) + " file(s) left as they were.");
                    break;
                }
                lines.add(file + ": " + process(model, file));
            }
        }
        finally {
            // Closing in finally means an exception from process() still closes the dialog.
            progress.close();
        }
        // The report line is added after the file lines, so it is the last line and the one the
        // status bar shows.
        if (mode == BatchMode.AUTOFIT)
            lines.add(writeFitReport(model.getTargetFile()));
        report = String.join("\n", lines);
        Log.info(report);
        // The status bar shows the last line, which is the cancel notice, the fit report line or
        // the last file's result. It shows an empty message when no line was added.
        UiThread.run(() -> context.getStatusBar().showMessage(lines.isEmpty() ? "" : lines.get(lines.size() - 1)));
        Alerts.show(context.getOwnerWindow(), report, wizard.get().getStage().getTitle(), Alerts.INFORMATION, false);
    }

    private Wizard createWizard()
    {
        // Each run builds a sorted copy of the registry's frequencies for the wizards that take
        // them.
        TreeSet<Integer> frequencies = new TreeSet<>(ProfileRegistry.FREQUENCIES);
        // A switch expression over the enum must cover every constant, so a new mode will not
        // compile until it has a case here.
        return switch (mode) {
            case EDIT -> new BatchEditWizard(context, frequencies);
            case AUTOFIT -> new AutoFitWizard(context, frequencies);
            case LEGACY_AUTOFIT -> new LegacyAutoFitWizard(context, frequencies);
            case CONCENTRATION_FIT -> new BatchConcentrationOptimizer(context, frequencies);
            case COMPOUND_SNAPPING -> new CompoundSnapWizard(context, frequencies);
            case PROFILE_IMPORT -> new BatchProfileImport(context);
            case SPECTRAL_ALIGNMENT -> new BatchAlignWizard(context);
        };
    }

    /** Applies the operation to one file and saves it; tells what it did. */
    private String process(BatchEditModel model, Path file)
    {
        CnxContents contents = CnxReader.read(file);
        // A null read leaves the file untouched, and CnxReader.check() is asked again only to get
        // the reason for the report.
        if (contents == null)
            return "not read: " + CnxReader.check(file).getMessage();
        Spectrum spectrum = contents.getSpectrumData();
        ClusterModel profile = contents.getClusterModel();
        String done;
        switch (mode) {
            // EDIT needs an existing profile. A file without one gets a null done and is skipped
            // without being rewritten.
            case EDIT -> done = profile == null ? null : edit(model, profile);
            case PROFILE_IMPORT -> {
                // importProfile() may return a new profile, so a file that had none gets one and
                // is saved with it.
                profile = importProfile(model, profile);
                done = "profile of " + profile.profiledCount() + " compound(s) after the import";
            }
            case SPECTRAL_ALIGNMENT -> {
                // Only files whose profile holds the aligned cluster's compound are aligned.
                // align() changes the profile in place and returns a new spectrum, and both are
                // written below.
                spectrum = profile == null || !profile.isProfiled(alignedCluster.getClusterId()) ? null : align(model, spectrum, profile);
                done = spectrum == null ? null : "aligned " + alignedCluster + " at " + target(model) + " ppm";
            }
            case CONCENTRATION_FIT -> {
                // With no profile the set is empty, so the file is skipped in the same way as one
                // with no chosen compound.
                Set<ClusterId> ids = profile == null ? Set.of() : chosen(model, profile);
                if (!ids.isEmpty())
                    ConcentrationFittingTask.fitInto(ids, spectrum, null, profile, model.getLinearFit());
                done = ids.isEmpty() ? null : "concentrations of " + ids.size() + " compound(s) fitted";
            }
            case COMPOUND_SNAPPING -> {
                Set<ClusterId> ids = profile == null ? Set.of() : chosen(model, profile);
                if (!ids.isEmpty())
                    AutoSnapTask.snapAll(ids, spectrum, new AutoSnapTask.SnapParams(), profile);
                done = ids.isEmpty() ? null : ids.size() + " compound(s) snapped";
            }
            // Both automated fits save their own output, so they return here and do not use the
            // shared save below.
            default -> {
                return autoFit(model, file, spectrum, profile);
            }
        }
        if (done == null)
            return "skipped, the compounds are not profiled in it";
        try {
            // The changed contents overwrite the source file in place.
            CnxReader.write(file, new CnxContents(spectrum, profile));
            return done + ", saved";
        }
        catch (IOException e) {
            Log.error("cannot save " + file, e);
            return "not saved: " + e.getMessage();
        }
    }

    /**
     * The automated fit of the chosen compounds; those already fitted are left as they are unless the wizard ignores
     * their fits. It starts from the transforms the wizard took from a profiled file, if any. The legacy fit is one
     * round with the spectrum's fit settings, saved in place; the complete fit makes the wizard's fit attempts, of its
     * rounds each, on as many threads as its CPU count, and saves each next to the source as name_attempt.cnx.
     */
    private String autoFit(BatchEditModel model, Path file, Spectrum spectrum, ClusterModel profile)
    {
        // With no profile the set is empty, so the removeIf below never calls profile. The set
        // must be mutable for that removeIf, and chosen() returns a TreeSet.
        Set<ClusterId> ids = profile == null ? new TreeSet<>() : chosen(model, profile);
        ids.removeIf(id -> !model.isAutoFitIgnoreFit() && profile.getConcentration(id).isFitted());
        if (ids.isEmpty())
            return "skipped, no chosen compound to fit in it";
        ClusterModel transforms = model.getIdealTransformsMp();
        // When the wizard's template profiles a compound, its peak fits replace the file's fits
        // before fitting. transforms may be null, and then the file's own fits are used.
        for (ClusterId id : ids)
            if (transforms != null && transforms.isProfiled(id))
                profile.setPeakFits(transforms.getPeakFits(id));
        if (mode == BatchMode.LEGACY_AUTOFIT)
            return save(new Fit(file, file, AutoFitFactory.fit(spectrum, profile, ids, FitSettings.fromProfile(spectrum), 1), ids), spectrum);
        AutoFitSettings options = model.getFitOptions();
        // The pool has at least one thread, even if the settings give a CPU count of zero or less.
        ExecutorService cpus = Executors.newFixedThreadPool(Math.max(1, options.getCpuCount()));
        List<Future<String>> attempts = new ArrayList<>();
        // The .cnx ending is removed whatever its case. So sample.CNX gives sample_1.cnx,
        // sample_2.cnx and so on, up to the Monte Carlo loop count, while data.txt would give
        // data.txt_1.cnx.
        String name = file.getFileName().toString().replaceFirst("(?i)\\.cnx$", "");
        for (int k = 1; k <= options.getMonteCarloLoops(); k++) {
            Path out = file.resolveSibling(name + "_" + k + ".cnx");
            // The attempts run at the same time on the same spectrum, profile and ids objects.
            // Each attempt gets its own copy of the linear-fit settings.
            attempts.add(cpus.submit(() -> save(new Fit(file, out, AutoFitFactory.fit(spectrum, profile, ids, FitSettings.copy(model.getLinearFit()), options.getSnappingLoops()), ids), spectrum)));
        }
        // shutdown() lets the submitted attempts finish but accepts no new ones, so the pool's
        // threads end after the last attempt.
        cpus.shutdown();
        List<String> done = new ArrayList<>();
        try {
            // Results are collected in submission order, so the text lists attempt 1, 2 and so on,
            // whatever order they finish in.
            for (Future<String> attempt : attempts)
                done.add(attempt.get());
        }
        catch (InterruptedException | ExecutionException e) {
            // After the first failure the remaining attempts are interrupted. The results
            // collected so far stay, followed by a "stopped" entry.
            cpus.shutdownNow();
            Log.error("automated fit of " + file + " stopped", e);
            done.add("stopped: " + e.getMessage());
        }
        // For example: "3 compound(s) fitted: sample_1.cnx saved, sample_2.cnx saved".
        return ids.size() + " compound(s) fitted: " + String.join(", ", done);
    }

    /** Saves a fitted file and keeps it for the fit report. */
    private String save(Fit fit, Spectrum spectrum)
    {
        // A null profile means the fit failed. Nothing is written, and the attempt is not added to
        // the fit report.
        if (fit.profile() == null)
            return fit.file().getFileName() + " not fitted, the fit failed";
        try {
            CnxReader.write(fit.file(), new CnxContents(spectrum, fit.profile()));
            // Only attempts that were written reach the report.
            fits.add(fit);
            return fit.file().getFileName() + " saved";
        }
        catch (IOException e) {
            Log.error("cannot save " + fit.file(), e);
            return fit.file().getFileName() + " not saved: " + e.getMessage();
        }
    }

    /** Writes the fit report: a row a fitted file, with its source and the fitted concentration of each compound. */
    private String writeFitReport(Path target)
    {
        Set<String> names = new TreeSet<>();
        // The rows are sorted on a copy, so the fitted files appear in path order and the shared
        // list is not reordered.
        List<Fit> rows = new ArrayList<>(fits);
        rows.sort(Comparator.comparing(Fit::file));
        // The columns are every compound name from all fits, in alphabetical order because of the
        // TreeSet.
        rows.forEach(f -> f.compounds().forEach(id -> names.add(id.getName())));
        try (OutputStream out = Files.newOutputStream(target)) {
            SpreadsheetWriter writer = new SpreadsheetWriter(out, target);
            List<String> head = new ArrayList<>(List.of("Source", "Fitted file"));
            head.addAll(names);
            writer.writeRow(head.toArray(String[]::new));
            for (Fit f : rows) {
                List<String> row = new ArrayList<>(List.of(f.source().toString(), f.file().toString()));
                for (String n : names)
                    row.add(f.compounds().stream().filter(id -> id.getName().equals(n)).map(id -> f.profile().getConcentration(id)).filter(c -> !c.isUnset()).map(c -> String.valueOf(c.value())).findFirst().orElse(""));
                writer.writeRow(row.toArray(String[]::new));
            }
            // The writer is closed before try-with-resources closes the stream under it.
            writer.close();
            return "Fit report: " + target;
        }
        catch (IOException e) {
            Log.error("cannot write the fit report " + target, e);
            return "Fit report not written: " + e.getMessage();
        }
    }

    /** The profiled compounds of the file that the wizard chose. */
    private static Set<ClusterId> chosen(BatchEditModel model, ClusterModel profile)
    {
        Set<?> ids = model.getCompounds();
        // With "all profiled" chosen, every compound of the profile is kept. Otherwise a compound
        // is kept when CompoundRecord.idOf gives an id that is among the wizard's choices. Only
        // compounds profiled in this file can be returned.
        return profile.getCompounds().stream().filter(id -> model.isAllProfiled() || ids.contains(CompoundRecord.idOf(id))).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String edit(BatchEditModel model, ClusterModel profile)
    {
        Set<?> clear = model.getClearOperations();
        Set<ClusterId> ids = chosen(model, profile);
        for (ClusterId id : ids) {
            ClusterModel.State state = profile.getState(id);
            Concentration c = profile.getConcentration(id);
            switch (model.getOperation()) {
                case STAR -> state.setStarred(true);
                case PIN -> state.setPinned(true);
                case COLOR -> state.setCustomColor(model.getCustomColor().toString());
                // Unset concentrations stay unset, and the fitted flag is kept. For example, 2.0
                // with a scale of 0.5 gives 1.0.
                case SCALE_CONC -> profile.setConcentration(id, c.isUnset() ? c : Concentration.of(c.value() * model.getScaleAmount(), c.isFitted()));
                // Any other operation clears. Each flag stays only if it was set and its target is
                // not ticked among the clear operations.
                default -> {
                    state.setStarred(state.isStarred() && !clear.contains(ClearTarget.STAR));
                    state.setPinned(state.isPinned() && !clear.contains(ClearTarget.PIN));
                    state.setCustomColor(clear.contains(ClearTarget.COLOR) ? null : state.getCustomColor());
                    if (clear.contains(ClearTarget.FIT)) {
                        profile.setConcentration(id, Concentration.NONE);
                        // Clearing the fit also sets the phase of every peak-fit entry of the
                        // compound to zero.
                        profile.getPeakFits(id).keySet().forEach(e -> profile.setPhase(e, ParameterValue.ZERO));
                    }
                }
            }
        }
        // For example, SCALE_CONC on 4 compounds gives "scale conc on 4 compound(s)".
        return model.getOperation().name().toLowerCase().replace('_', ' ') + " on " + ids.size() + " compound(s)";
    }

    /** The target's profile with the chosen compounds of the source: their cluster positions and flags. */
    private static ClusterModel importProfile(BatchEditModel model, ClusterModel target)
    {
        ClusterModel source = model.getIdealTransformsMp();
        // A null target profile, or the wipe option, starts a new profile. Otherwise the file's
        // own profile is changed in place.
        ClusterModel result = target == null || model.isWipeProfileBeforeImporting() ? new ClusterModel() : target;
        for (ClusterId id : chosen(model, source)) {
            boolean had = result.isProfiled(id);
            result.addTarget(id);
            // A compound already in the profile keeps its concentration unless fits are ignored. A
            // newly added one always starts with no concentration.
            if (model.isAutoFitIgnoreFit() || !had)
                result.setConcentration(id, Concentration.NONE);
            result.setPeakFits(source.getPeakFits(id));
            ClusterModel.State from = source.getState(id), to = result.getState(id);
            to.setStarred(from.isStarred());
            to.setPinned(from.isPinned());
            to.setHidden(from.isHidden());
            to.setCustomColor(from.getCustomColor());
        }
        return result;
    }

    private double target(BatchEditModel model)
    {
        // An alignment ppm set in the wizard wins. Otherwise each cluster goes back to the
        // position the compound predicts.
        return model.getSpectralAlignment() != null ? model.getSpectralAlignment() : predictedPpm;
    }

    /**
     * Shifts the spectrum's ppm axis so that the cluster sits at the target ppm; the profile's cluster positions move
     * with the axis.
     */
    private Spectrum align(BatchEditModel model, Spectrum s, ClusterModel profile)
    {
        // The cluster sits at predictedPpm plus its phase offset. For example, predicted 3.21,
        // offset 0.02 and target 3.20 give delta = 3.20 − 3.23 = −0.03.
        double delta = target(model) - (predictedPpm + profile.getPhase(alignedCluster).value());
        // delta is multiplied by the spectrum's scale before it is added to the offset. The data
        // arrays are passed to the new spectrum as they are.
        Spectrum aligned = new Spectrum(s.getData(), s.getImaginary(), s.getFrequency(), s.getSweepWidth(), s.getOffset() + delta * s.getScale());
        // The constructor takes only the data and the axis, so the remaining properties, steps and
        // regions are carried over one by one.
        aligned.setLineWidth(s.getLineWidth());
        aligned.setMassScale(s.getMassScale());
        aligned.setPh(s.getPh());
        aligned.setPhError(s.getPhError());
        aligned.getProcessingSteps().addAll(s.getProcessingSteps());
        aligned.regions().addAll(s.regions());
        // Every phase offset moves by delta, including the aligned cluster's. In the example, 0.02
        // becomes −0.01.
        for (Map.Entry<ClusterEntry,ParameterValue> e : profile.getAllEntries().entrySet())
            profile.setPhase(e.getKey(), ParameterValue.of(e.getValue().value() + delta, e.getValue().fixed()));
        // The aligned cluster's offset is set so that predicted plus offset equals the target:
        // 3.20 − 3.21 = −0.01, the same value the loop gave. Its fixed flag is kept.
        profile.setPhase(alignedCluster, ParameterValue.of(target(model) - predictedPpm, profile.getPhase(alignedCluster).fixed()));
        return aligned;
    }
}
