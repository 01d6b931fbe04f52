/*
 * Snaps compound peaks to a spectrum as an undoable command and writes the fitted peak values into
 * the session's cluster model. The static factories collect peak entries either from the selection
 * or from a region. Running such a task checks for mixtures, can build a subtraction line, snaps
 * the peaks through SnapUtils and publishes the results on the event thread. Publishing returns
 * the values it replaced, and those become a second task whose run writes them back, so an applied
 * task's inverse holds the state from before it ran. SnapParams carries the progress, cancel flag,
 * compound sources, offsets and model into the snapping code.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.lock.ComponentLock;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.peak.LineShape;
import bratenia.ccma.app.concentration.fitting.engine.MixtureDetector;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.task.Task;
import bratenia.utils.command.Command;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.range.Interval;
import bratenia.utils.range.Range;
import bratenia.utils.fx.UiThread;
import bratenia.utils.concurrent.Computation;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A task holds either a set of peak entries to snap or a map of entry values to replay, and the
 * constructor rejects being given both.
 */
public final class AutoSnapTask extends Task
{
    private final BatchContext doc;

    /**
     * Peak entries to snap; null in tasks that replay a value map.
     */
    private final SortedSet<ClusterEntry> compounds;

    /**
     * Distinct cluster ids of the entries, derived in the constructor; its size decides whether
     * the snap is treated as a single-compound one.
     */
    private final Set<ClusterId> compoundNames;

    /**
     * When true, peaks are snapped against data from which the selected profiled peaks were
     * rendered out, instead of the experimental line.
     */
    private final boolean subtraction;

    /**
     * Entry-to-value map that snapRegion applies as it is; set only for inverse tasks built from
     * publishResults output.
     */
    private final Map regionMap;

    /**
     * Whether a multi-compound success may be reported in a dialog; the factories set it when more
     * than one peak entry was collected.
     */
    private final boolean showDialog;

    /**
     * The inverse command, set once values are published; it stays null when nothing was applied,
     * so inverse() then returns null.
     */
    private Command result = null;

    /**
     * Creates a task that snaps the peaks selected in the document, or all peaks of the
     * selected compounds when no peaks are selected.
     *
     * @param doc the {@link BatchContext} in question
     * @param subtraction flag indicating whether to snap on the subtraction line
     * @return the newly created task.
     */
    public static final Command create(BatchContext doc, boolean subtraction)
    {
        final ProfileSession docSession = doc.getSession();
        SortedSet<ClusterEntry> compounds = new TreeSet<>();
        // Selected peak entries take precedence, and those whose compound is no longer in the
        // cluster set are dropped.
        if ( docSession.getSelectedClusterEntries().size() > 0 )
        {
            compounds.addAll(docSession.getSelectedClusterEntries());
            compounds.removeIf(cpt -> docSession.getClusterSet().getCompound(cpt.getClusterId()) == null);
            Preconditions.checkState(!compounds.isEmpty());
            if (compounds.size() == 0)
            {
                return null;
            }
        }
        else
        {
            // Without selected peaks, every peak of each selected compound is snapped, and ids
            // missing from the cluster set are logged and skipped.
            for ( ClusterId id : docSession.getSelectedClusterIds() )
            {
                Compound compound =
                        docSession.getClusterSet().getCompound(id);
                if ( compound == null )
                {
                    Log.log("WARNING: can't fetch " + id + " from cache");
                    continue;
                }
                compound.forEachPeak(idx -> compounds.add(compound.getPeakRef(idx)));
            }
        }

        // showDialog is true only for more than one collected entry; for example, two peaks of one
        // compound give true and a single peak gives false.
        return new AutoSnapTask(doc, compounds, null, subtraction, compounds.size() > 1, false);
    }

    /**
     * Creates a task that generates an AutoSnap operation for all compounds that contain
     * peaks that intersect the given region.
     *
     * @param doc the {@link BatchContext} in question
     * @param region providing the search/filter criteria
     * @param subtraction flag indicating whether to snap on the subtraction line
     * @return the newly created task.
     */
    public static final Command createFromRegion(BatchContext doc, Range region, boolean subtraction)
    {
        final ProfileSession docSession = doc.getSession();

        // find the compounds within the search area
        final SortedSet<ClusterEntry> compounds = new TreeSet<>();
        final ClusterSet cache = docSession.getClusterSet();
        for ( final ClusterId id : doc.getSearchRegion().getCompoundIds() )
        {
            final Compound compound = cache.getCompound(id);
            if ( compound == null )
            {
                continue;
            }

            // Only peaks whose range intersects the region are kept, so a compound can contribute
            // a subset of its peaks; the cast requires region to be an Interval at run time.
            compound.forEachPeak(idx -> {
                if ( compound.getRange(idx, false)
                        .intersects((Interval) region) )
                {
                    compounds.add(compound.getPeakRef(idx));
                }
            });
        }

        return new AutoSnapTask(doc, compounds, null, subtraction, compounds.size() > 1, false);
    }

    private AutoSnapTask(BatchContext doc, SortedSet<ClusterEntry> compounds, Map regionMap, boolean subtraction,
            boolean showDialog, boolean quiet)
    {
        super(false, true, quiet);
        Preconditions.checkNotNull(doc);
        // this multiparam check is not clear, so verbosely listing it here.  Basically either the
        // set of compounds or the map, should be specified... but not both.
        Preconditions.checkArgument(compounds == null || regionMap == null);
        // A replay map must hold at least one entry; maps built from publishResults output are
        // non-empty because both callers only publish non-empty results.
        Preconditions.checkArgument(regionMap == null || regionMap.size() > 0);
        this.doc = doc;
        this.compounds = compounds;
        this.regionMap = regionMap;
        this.showDialog = showDialog;
        this.subtraction = subtraction;

        // compoundNames is derived only in snap mode; replay tasks leave it null and never reach
        // snapSelection or showSnapResult, the only methods that read it.
        if ( compounds != null )
        {
            Set<ClusterId> names = new HashSet<>();
            this.compounds.forEach(sg -> names.add(sg.getClusterId()));
            compoundNames = names;
        }
        else
        {
            compoundNames = null;
        }

        setUndoMenuName(Messages.autofitUndoMenuName$);
        setRedoMenuName(Messages.autofitRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();

        try
        {
            // The content pane stays locked for the whole run and is unlocked in finally, so an
            // exception or a cancel still releases it.
            ComponentLock.lock(doc.frame().contentPane.node());

            if ( regionMap == null )     // selection based
            {
                assert !doc.getSession().getClusterSet().isEmpty();

                // Mixture detection runs through a Computation over the distinct cluster ids, and
                // a detected mixture cancels the task without snapping anything.
                boolean mixtureFound =
                        new Computation<Boolean>()
                        {
                            protected Boolean detect()
                            {
                                return MixtureDetector.containsMixture(doc, compoundNames);
                            }

                            @Override
                            protected Boolean compute()
                            {
                                return detect();
                            }
                        }.execute();

                if ( mixtureFound )
                {
                    setCancelled(true);
                }
                else
                {
                    snapSelection();
                }
            }
            else    // region based
            {
                // A task that holds a value map replays it instead of snapping; this is the path
                // that inverse tasks take.
                snapRegion();
            }

        }
        finally
        {
            ComponentLock.unlock(doc.frame().contentPane.node());
        }
    }

    private void snapRegion()
    {
        assert (regionMap != null);
        final ProfileSession docSession = doc.getSession();
        Preconditions.checkNotNull(docSession.getSpectrum());

        // the results are applied on the event thread
        UiThread.runAndWait(() -> {

            if ( regionMap.isEmpty() )
            {
                setCancelled(true);
                result = null;
            }
            else
            {
                ClusterModel model = docSession.getClusterModel();
                SortedMap activated = SnapUtils.publishResults(regionMap, model);

                // The values this replay overwrote become the next inverse, so undoing and redoing
                // swap the same entries back and forth.
                result = new AutoSnapTask(doc, null, activated, subtraction, false, !isUndo());

                docSession.setModified(true);
                docSession.clustersChanged();
            }
        });
    }

    private void snapSelection()
    {
        assert (regionMap == null);
        final ProfileSession docSession = doc.getSession();
        final Spectrum spec = docSession.getSpectrum();
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(compoundNames);

        Map snapped;

        // With a single compound the snap runs without a session operation bracket and without a
        // progress dialog; three peaks of one compound still count as one.
        final boolean readOnly = compoundNames.size() == 1;

        // This check comes after readOnly is computed, but it returns before any operation is
        // begun, so no endOperation is owed.
        if ( compoundNames.isEmpty() )
        {
            Alerts.show(doc.getOwnerWindow(),
                    "The selection or search region does not contain any valid compounds.\nPlease refer to the Nordwell manual for additional information.",
                    "Compound Snapper",
                    Alerts.WARNING, true);
            return;
        }

        // This beginOperation is paired with the endOperation in the outer finally under the same
        // readOnly test.
        if ( !readOnly )
        {
            docSession.beginOperation(this.getClass().getName());
        }

        try
        {
            String subtractionText = "(on experimental line)";
            if ( subtraction )
            {
                subtractionText = "(on subtraction line)";
            }

            // a cancellable progress dialog is only shown when several compounds are snapped
            ProgressDialog dialog =
                    !readOnly
                            ? ProgressDialog
                            .create(
                                    "Snapping Compounds " + subtractionText,
                                    doc.getOwnerWindow(), ProgressDialog.DialogButton.CANCEL, false)
                            : ProgressDialog.NONE;
            // subtracted stays null on the experimental line, so snapping then subtracts no
            // offsets.
            double[] subtracted = null;

            if ( subtraction )
            {
                // The linear-system values are cloned so that applyFilters can render the selected
                // peaks into the copy with its subtract flag set; the copy is then passed to
                // snapping as per-point offsets.
                subtracted = doc.spectrumFit().linearSystem().values().clone();
                applyFilters(compounds, subtracted, true);
            }

            try
            {
                // Snapping runs on this task's thread with the dialog's progress and cancel flag;
                // settings is null, so subtractBaseline only removes the offsets.
                snapped = SnapUtils.snapCompounds(compounds, spec, new SnapParams(
                        dialog.getProgress(),
                        dialog.getCancelFlag(),
                        null, // overrides
                        docSession.getClusterSet(),
                        subtracted,
                        null, // settings
                        docSession.getClusterModel()
                ));
            }
            finally
            {
                // Closing in finally keeps a failing snap from leaving the dialog open.
                dialog.close();
            }

            final Map results = snapped;
            // A cancel takes priority over any results, and a null or empty result also marks the
            // task cancelled with no inverse.
            UiThread.runAndWait(() ->
            {
                if ( dialog.getCancelFlag().isCancelled() )
                {
                    setCancelled(true);
                }
                else if ( results != null && !results.isEmpty() )
                {
                    Map activated = SnapUtils.publishResults(results, docSession.getClusterModel());
                    result = new AutoSnapTask(doc, null, activated, subtraction, false, !isUndo());
                    docSession.setModified(true);
                    docSession.clustersChanged();
                }
                else
                {
                    result = null;
                    setCancelled(true);
                }
            });

            // A cancel is reported as null, which produces the "could not be auto-snapped" status
            // message.
            showSnapResult(dialog.getCancelFlag().isCancelled() ? null : snapped);
        }
        finally
        {
            if ( !readOnly )
            {
                docSession.endOperation(this.getClass().getName());
            }
        }
    }

    private void showSnapResult(Map snapped)
    {
        Preconditions.checkArgument(regionMap == null);
        String warning, title;

        if ( snapped == null )
        {
            warning = Messages.printf("Compound could not be auto-snapped");
            doc.getStatusBar().showMessage(warning);
        }
        else if ( !snapped.isEmpty() )
        {
            // Snapped entries are grouped by cluster id to count compounds; for example, entries
            // A#0, A#1 and B#0 give cptCount 2 and peakCount 3. An empty map shows nothing at all.
            final Map snappedClusters = (Map) snapped.keySet().stream()
                    .sorted()
                    .collect(Collectors.groupingBy(ClusterEntry::getClusterId));

            final int cptCount = snappedClusters.size();
            final int peakCount = snapped.size();

            warning = title = "";
            Set unsnapped = new HashSet(compounds);
            unsnapped.removeAll(snapped.keySet());
            Set unsnappedCompounds = new HashSet(compoundNames);
            unsnappedCompounds.removeAll(snappedClusters.keySet());

            // A dialog appears only when the task has more than one compound and more than one
            // peak was snapped; for example, 2 compounds and 3 peaks show the counts 3,
            // compounds.size() and 2. Otherwise the status bar names the compound of the first
            // requested entry.
            if ( showDialog )
            {
                if ( compoundNames.size() != 1 && peakCount != 1 )
                {
                    warning = Messages.printf(Messages.pluralize(Messages.snapSuccessDialogText$, snapped.size() > 1),
                            peakCount, compounds.size(), cptCount);
                    title = Messages.printf(Messages.pluralize(Messages.snapSuccessDialogTitle$, snapped.size() > 1),
                            cptCount);
                    Alerts.show(doc.getOwnerWindow(), warning, title, Alerts.INFORMATION, true);
                }
                else
                {
                    String cptName = compounds.first().getClusterId().getName();
                    doc.getStatusBar().showMessage(Messages.printf(Messages.pluralize(Messages.snapSuccessStatusText$,
                            peakCount > 1), peakCount, cptName));
                }
            }
            else if ( compoundNames.size() == 1 )
            {
                String cptName = compounds.first().getClusterId().getName();
                doc.getStatusBar().showMessage(Messages.printf(Messages.pluralize(Messages.snapSuccessStatusText$, peakCount > 1),
                        peakCount, cptName));
            }
            else
            {
                doc.getStatusBar().showMessage(Messages.printf(Messages.pluralize(Messages.snapSuccessDialogText$, snapped.size() > 1),
                        peakCount, compounds.size(), cptCount));
            }
        }
    }

    /**
     * Returns the task that restores the replaced values, or null after a cancelled run or a run
     * that published nothing.
     */
    @Override
    public Command inverse()
    {
        return result;
    }

    /**
     * Snaps every peak of the given clusters with no undo entry. Snapping happens on the calling
     * thread, checked with UiThread.check(false), and publishing happens on the event thread,
     * where the returned previous values are discarded.
     */
    public static void snapAll(Set<ClusterId> clusterIds, Spectrum spec, SnapParams params,
            ClusterModel model)
    {
        UiThread.check(false);
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(clusterIds);
        Preconditions.checkNotNull(model);

        Map snapped = SnapUtils.collectPeaks(clusterIds, spec, params);
        UiThread.runAndWait(() -> SnapUtils.publishResults(snapped, model));
    }



    // ---------------------- private methods ----------------------

    private void applyFilters(SortedSet<ClusterEntry> compounds, double[] data, boolean subtract)
    {
        // Renders the line shapes of the given peaks into data, for profiled clusters only, using
        // one BaselineFitter per peak entry; the subtract flag is passed through to render.
        ProfileSession docSession = doc.getSession();
        Spectrum spec = docSession.getSpectrum();
        ClusterModel model = docSession.getClusterModel();

        final double massScale = spec.getMassScale();
        final double ratioScale = spec.getRatioScale();
        final List points = new ArrayList();

        // Grouping by cluster id lets each compound be looked up once for all of its entries.
        Map<ClusterId, List<ClusterEntry>> m = compounds.stream()
                .sorted()
                .collect(Collectors.groupingBy(ClusterEntry::getClusterId));

        m.forEach((sgint, sgcxs) -> {

            if ( model.isProfiled(sgint) )
            {
                final Compound compound = docSession.getClusterSet().getCompound(sgint);
                if ( compound == null )
                {
                    return;
                }

                for ( ClusterEntry orig : sgcxs )
                {
                    final int pk = orig.getIndex();
                    Range cachedPeak = null;

                    // points is reused across entries, so it is cleared before each one.
                    points.clear();
                    for ( int pt = 0; pt < compound.getPeakCount(pk); pt++ )
                    {
                        // Intensity is scaled by the mass scale and width by the ratio scale,
                        // which gives one PhasePoint per point of the peak.
                        final double intensity = compound.getIntensity(pk, pt) * massScale;
                        final double width = compound.getWidth(pk, pt) * ratioScale;

                        // the shift is converted from ppm to points
                        double center = spec.convert(Unit.PPM, Unit.PTS,
                                compound.getPpm(pk, pt));

                        Range peak = LineShape.trace(center,
                                width,
                                0.99);
                        if ( cachedPeak == null )
                        {
                            cachedPeak = peak;
                        }
                        else
                        {
                            cachedPeak = cachedPeak.union(peak);
                        }

                        points.add(PhasePoint.of(intensity, center, width));
                    }
                    PhasePoint[] pts = new PhasePoint[points.size()];
                    points.toArray(pts);

                    // One fitter per entry renders all of that peak's points into data in a single
                    // call.
                    BaselineFitter fitter = new BaselineFitter(pts);
                    fitter.render(subtract, new double[][]{data});
                }
            }
        });
    }

    /**
     * Bundles the inputs of SnapUtils snapping. Progress and cancel flag fall back to their NONE
     * objects when null, while source, overrides, offsets and settings stay null when unset and
     * are then skipped by the code that reads them.
     */
    public static class SnapParams
    {
        private final Progress progress;

        private final CancelFlag cancelFlag;

        private final ClusterSet source;

        /**
         * Compound map keyed by cluster id; loadCompound both reads it and stores library loads
         * into it, so a map passed here must accept puts.
         */
        private final Map<ClusterId, Compound> overrides;

        /**
         * Per-point values subtracted from the working data; the array length must match the data
         * length.
         */
        private final double[] offsets;

        /**
         * Model whose non-hidden compounds are subtracted from the working data before snapping.
         */
        private ClusterModel settings;

        private final ClusterModel baseSettings;

        /**
         * All defaults: NONE progress and cancel flag, and no sources, offsets or settings.
         */
        public SnapParams()
        {
            this(null, null, null, null, null, null, null);
        }

        public SnapParams(Progress progress, CancelFlag cancelFlag,
                Map<ClusterId, Compound> overrides, ClusterSet source,
                double[] offsets, ClusterModel settings, ClusterModel baseSettings)
        {

            this.progress = (progress != null) ? progress : Progress.NONE;
            this.cancelFlag = (cancelFlag != null) ? cancelFlag : CancelFlag.NONE;
            this.source = source;
            this.overrides = overrides;
            this.offsets = offsets;
            this.settings = settings;
            this.baseSettings = baseSettings;
        }

        public Progress getProgress()
        {
            return progress;
        }

        public CancelFlag getCancelFlag()
        {
            return cancelFlag;
        }

        public Map<ClusterId, Compound> getOverrides()
        {
            return overrides;
        }

        public ClusterSet getSource()
        {
            return source;
        }

        public double[] getOffsets()
        {
            return offsets;
        }

        public ClusterModel getSettings()
        {
            return settings;
        }
    }

}
