/*
 * Snaps peak entries against a spectrum, one compound at a time, and writes the snapped values
 * into a cluster model. collectPeaks expands cluster ids into peak entries and calls
 * snapCompounds. snapCompounds copies the spectrum for each compound, removes offsets and other
 * compounds' contributions through subtractBaseline, and runs a Snapper over a fresh model.
 * publishResults then swaps the values into the shared model and returns what it replaced, and
 * loadCompound resolves compounds from the parameters' cluster set, overrides or the library, in
 * that order.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.ph.edit.Snapper;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.progress.ScaledProgress;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class SnapUtils
{
    /**
     * Throwing here stops instantiation even through reflection.
     */
    private SnapUtils()
    {
        throw new UnsupportedOperationException();
    }

    // collects the peaks of the given compounds and snaps them
    static Map<ClusterEntry, ParameterValue> collectPeaks(Set<ClusterId> clusterIds, Spectrum spec,
            AutoSnapTask.SnapParams params)
    {

        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(clusterIds);

        SortedSet<ClusterEntry> peaks = new TreeSet<>();

        for ( ClusterId cluster : clusterIds )
        {
            // Clusters that cannot be resolved are skipped without a log entry.
            Compound compound = loadCompound(cluster, params);
            if ( compound != null )
            {
                compound.forEachPeak(idx -> peaks.add(compound.getPeakRef(idx)));
            }
        }

        // no peaks, no results: snapCompounds takes no empty set
        return peaks.isEmpty() ? new TreeMap<>() : snapCompounds(peaks, spec, params);
    }

    /**
     * Snaps the given peaks, one compound at a time, on a working copy of the spectrum.
     * @param compounds the peaks to snap
     * @param spec the spectrum to snap against
     * @param params the snap parameters, or null for the defaults
     * @return the snapped peaks; empty when cancelled
     */
    public static Map<ClusterEntry, ParameterValue> snapCompounds(SortedSet<ClusterEntry> compounds, Spectrum spec,
            AutoSnapTask.SnapParams params)
    {
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(compounds);
        Preconditions.checkArgument(!compounds.isEmpty());

        // use the defaults if not specified explicitly
        AutoSnapTask.SnapParams workingParams =
                (params == null ? new AutoSnapTask.SnapParams() : params);

        Map<ClusterEntry, ParameterValue> results = new TreeMap<>();
        CancelFlag cancelFlag = workingParams.getCancelFlag();
        Progress progress = workingParams.getProgress();

        Progress scaledProgress = new ScaledProgress(progress, 1.0);
        // Peaks are grouped per cluster, so each compound is loaded and snapped once with all of
        // its entries.
        Map<ClusterId, List<ClusterEntry>> peaks = compounds.stream()
                .sorted()
                .collect(Collectors.groupingBy(ClusterEntry::getClusterId));
        long start = System.currentTimeMillis();
        double total = peaks.size();
        double step = 0;

        for ( List<ClusterEntry> clusterEntries : peaks.values() )
        {
            // nothing more is done once cancelled
            if ( cancelFlag.isCancelled() )
            {
                continue;
            }

            // Each cluster gets its own copy of the data, so the baseline subtraction for one
            // compound does not carry over to the next.
            final double[] data = spec.getData().clone();
            final Spectrum workingCopy = new Spectrum(spec);
            if ( data == null )
            {
                Log.log("REPOPULATING THE FREQ DOMAIN!");
                workingCopy.load(false, true);
            }
            else
            {
                workingCopy.setData(data);
            }

            // Every entry in the list shares this cluster id, so the first entry names it.
            ClusterId cluster = clusterEntries.get(0).getClusterId();
            Compound compound = loadCompound(cluster, workingParams);
            if ( compound == null )
            {
                Log.log(" *********** WARNING: compound could not be loaded");
                continue;
            }
            compound.applySpectrum(workingCopy);
            subtractBaseline(workingCopy, workingParams);

            // A fresh model keeps the fits out of the session model until publishResults applies
            // them, and only this cluster's peak fits are collected.
            ClusterModel model = new ClusterModel();
            compound.setClusterModel(model);
            Snapper snapper = new Snapper(workingCopy, model,
                    compound, clusterEntries);
            snapper.snap();

            // Progress is set to the number of clusters done before this one; with 4 clusters the
            // values are 0, 0.25, 0.5 and 0.75.
            scaledProgress.setValue(step++ / total);
            results.putAll(model.getPeakFits(cluster));
        }

        // discard the results when cancelled
        if ( cancelFlag.isCancelled() )
        {
            results.clear();
        }
        return results;
    }

    /**
     * Writes each snapped value into the model and returns the values that were there before,
     * under the same keys; AutoSnapTask turns that map into its inverse.
     */
    static SortedMap<ClusterEntry, ParameterValue> publishResults(Map<ClusterEntry, ParameterValue> input, ClusterModel model)
    {
        Preconditions.checkNotNull(model);

        // the model is flagged as updating while its peak fits are replaced
        model.setFlag(AutoSnapTask.class.getName(), true);

        TreeMap<ClusterEntry, ParameterValue> activated = new TreeMap<>();
        try
        {
            // All previous values are read before any are written, so the returned map holds the
            // state from before this call.
            input.forEach((sgint, orig) -> activated.put(sgint, model.getPhase(sgint)));
            input.forEach((sgint, snapped) -> model.setPhase(sgint, snapped));
        }
        finally
        {
            // Clearing the flag in finally keeps a failing setPhase from leaving it set.
            model.setFlag(AutoSnapTask.class.getName(), false);
        }
        return activated;
    }

    /**
     * Resolves a compound by precedence: a copy from the source cluster set, then an override,
     * then the compound library. A null id or no match gives null.
     */
    private static Compound loadCompound(ClusterId id, AutoSnapTask.SnapParams params)
    {
        Compound compound = null;
        if ( id != null )
        {
            final CompoundLibrary cache = CompoundLibrary.getInstance();
            final Map<ClusterId, Compound> overrides = params.getOverrides();
            final ClusterSet source = params.getSource();

            if ( compound == null && source != null )
            {
                compound = source.getCompound(id);
                if ( compound != null )
                {
                    compound = new Compound(compound);
                }
            }
            if ( compound == null && overrides != null && overrides.containsKey(id) )
            {
                compound = overrides.get(id);
            }
            if ( compound == null && cache.contains(id) )
            {
                compound = cache.load(id);
                if ( compound != null && overrides != null )
                {
                    // A library load is stored in overrides, so later lookups of the same id with
                    // these parameters get this instance.
                    overrides.put(id, compound);
                }
            }
        }
        return compound;
    }

    /**
     * Subtracts the offsets and the contribution of the compounds in the settings that are
     * not hidden from the frequency data of the working copy.
     */
    public static void subtractBaseline(Spectrum workingCopy,
            AutoSnapTask.SnapParams params)
    {
        double[] data = workingCopy.getData();
        double[] offsets = params.getOffsets();
        if ( offsets != null )
        {
            // offsets must hold one value per data point.
            assert data.length == offsets.length;
            for ( int f = 0; f < data.length; f++ )
            {
                data[f] -= offsets[f];
            }
        }

        // Only compounds that are not hidden in settings contribute to the subtracted curve.
        ClusterModel settings = params.getSettings();
        if ( settings != null )
        {
            final Set cFromSettings = new HashSet();
            settings.forEachConcentration((sgint, concentration) -> {
                if ( settings.getState(sgint).isHidden() == false )
                {
                    Compound compound = loadCompound(sgint, params);
                    if ( compound != null )
                    {
                        compound.applySpectrum(workingCopy);
                        compound.setClusterModel(settings);
                        cFromSettings.add(compound);
                    }
                }

            });

            // LinearSystem combines the collected compounds into one curve over the working copy,
            // and that curve is then subtracted point by point.
            LinearSystem integrator = new LinearSystem(workingCopy, true);
            integrator.addCompounds(cFromSettings);
            double[] intCurve = integrator.values();
            for ( int f = 0; f < data.length; f++ )
            {
                data[f] -= intCurve[f];
            }
        }
    }
}
