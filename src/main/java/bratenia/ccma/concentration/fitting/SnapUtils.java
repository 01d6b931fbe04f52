package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.ph.edit.Snapper;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.progress.ScaledProgress;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public final class SnapUtils
{
    private SnapUtils()
    {
        throw new UnsupportedOperationException();
    }

    // collects the peaks of the given compounds and snaps them
    static Map collectPeaks(Set sgints, Spectrum spec,
            AutoSnapTask.SnapParams params)
    {

        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(sgints);

        SortedSet peaks = new TreeSet();

        for ( ClusterId cluster : (Set<ClusterId>) sgints )
        {
            Compound compound = loadCompound(cluster, params);
            if ( compound != null )
            {
                compound.forEachPeak(idx -> peaks.add(compound.getPeakRef(idx)));
            }
        }

        // no peaks, no results: snapCompounds takes no empty set
        return peaks.isEmpty() ? new TreeMap() : snapCompounds(peaks, spec, params);
    }

    /**
     * Snaps the given peaks, one compound at a time, on a working copy of the spectrum.
     * @param compounds the peaks to snap
     * @param spec the spectrum to snap against
     * @param params the snap parameters, or null for the defaults
     * @return the snapped peaks; empty when cancelled
     */
    public static Map snapCompounds(SortedSet compounds, Spectrum spec,
            AutoSnapTask.SnapParams params)
    {
        Preconditions.checkNotNull(spec);
        Preconditions.checkNotNull(compounds);
        Preconditions.checkArgument(!compounds.isEmpty());

        // use the defaults if not specified explicitly
        AutoSnapTask.SnapParams workingParams =
                (params == null ? new AutoSnapTask.SnapParams() : params);

        Map results = new TreeMap();
        CancelFlag cancelFlag = workingParams.getCancelFlag();
        Progress progress = workingParams.getProgress();

        Progress scaledProgress = new ScaledProgress(progress, 1.0);
        Map peaks = (Map) compounds.stream()
                .sorted()
                .collect(Collectors.groupingBy(ClusterEntry::getClusterId));
        long start = System.currentTimeMillis();
        double total = peaks.size();
        double step = 0;

        for ( List clusterPowder : (Collection<List>) peaks.values() )
        {
            // nothing more is done once cancelled
            if ( cancelFlag.isCancelled() )
            {
                continue;
            }

            final double[] offsets = spec.getData().clone();
            final Spectrum workingCopy = new Spectrum(spec);
            if ( offsets == null )
            {
                Log.log("REPOPULATING THE FREQ DOMAIN!");
                workingCopy.load(false, true);
            }
            else
            {
                workingCopy.setData(offsets);
            }

            ClusterId cluster = ((ClusterEntry) clusterPowder.get(0)).getClusterId();
            Compound compound = loadCompound(cluster, workingParams);
            if ( compound == null )
            {
                Log.log(" *********** WARNING: compound could not be loaded");
                continue;
            }
            compound.applySpectrum(workingCopy);
            subtractBaseline(workingCopy, workingParams);

            ClusterModel model = new ClusterModel();
            compound.setClusterModel(model);
            Snapper snapper = new Snapper(workingCopy, model,
                    compound, clusterPowder);
            snapper.snap();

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

    static SortedMap publishResults(Map input, ClusterModel model)
    {
        Preconditions.checkNotNull(model);

        // the model is flagged as updating while its peak fits are replaced
        model.setFlag(AutoSnapTask.class.getName(), true);

        TreeMap activated = new TreeMap();
        try
        {
            input.forEach((BiConsumer<ClusterEntry, ParameterValue>) (sgint, orig) -> activated.put(sgint, model.getPhase(sgint)));
            input.forEach((BiConsumer<ClusterEntry, ParameterValue>) (sgint, snapped) -> model.setPhase(sgint, snapped));
        }
        finally
        {
            model.setFlag(AutoSnapTask.class.getName(), false);
        }
        return activated;
    }

    private static Compound loadCompound(ClusterId cpt, AutoSnapTask.SnapParams params)
    {
        Compound cxt = null;
        if ( cpt != null )
        {
            final CompoundLibrary cache = CompoundLibrary.getInstance();
            final Map overrides = params.getOverrides();
            final ClusterSet source = params.getSource();

            if ( cxt == null && source != null )
            {
                cxt = source.getCompound(cpt);
                if ( cxt != null )
                {
                    cxt = new Compound(cxt);
                }
            }
            if ( cxt == null && overrides != null && overrides.containsKey(cpt) )
            {
                cxt = (Compound) overrides.get(cpt);
            }
            if ( cxt == null && cache.contains(cpt) )
            {
                cxt = cache.load(cpt);
                if ( cxt != null && overrides != null )
                {
                    overrides.put(cpt, cxt);
                }
            }
        }
        return cxt;
    }

    /**
     * Subtracts the offsets and the contribution of the compounds in the settings that are
     * not hidden from the frequency data of the working copy.
     */
    public static void subtractBaseline(Spectrum workingCopy,
            AutoSnapTask.SnapParams params)
    {
        double[] staticBaseline = workingCopy.getData();
        double[] freqs = params.getOffsets();
        if ( freqs != null )
        {
            assert staticBaseline.length == freqs.length;
            for ( int f = 0; f < staticBaseline.length; f++ )
            {
                staticBaseline[f] -= freqs[f];
            }
        }

        ClusterModel waterSettings = params.getSettings();
        if ( waterSettings != null )
        {
            final Set cFromSettings = new HashSet();
            waterSettings.forEachConcentration((BiConsumer<ClusterId, Concentration>) (sgint, concentration) -> {
                if ( waterSettings.getState(sgint).isHidden() == false )
                {
                    Compound cpt = loadCompound(sgint, params);
                    if ( cpt != null )
                    {
                        cpt.applySpectrum(workingCopy);
                        cpt.setClusterModel(waterSettings);
                        cFromSettings.add(cpt);
                    }
                }

            });

            LinearSystem integrator = new LinearSystem(workingCopy, true);
            integrator.addCompounds(cFromSettings);
            double[] intCurve = integrator.values();
            for ( int f = 0; f < staticBaseline.length; f++ )
            {
                staticBaseline[f] -= intCurve[f];
            }
        }
    }
}
