package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.range.Range;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The bridge between the profile and {@link ConcentrationFitter}: it places the compounds to fit on the spectrum
 * (less the line of the others), picks their clusters that lie in the fit regions, and writes the fitted
 * concentrations into a profile, handing back the ones they replace.
 */
public final class FitMapper
{
    private FitMapper()
    {
    }

    /**
     * Fits the concentrations of the compounds.
     * @return compound to fitted concentration; compounds with no cluster in the net fit region are left out; on an
     *     error the one entry of {@link ConcentrationFitter#createError()} to the error code
     */
    public static Map<ClusterId,Concentration> fit(Set<ClusterId> compounds, Spectrum spectrum, ClusterModel model, Compound.Options options, FitSettings settings)
    {
        Spectrum working = new Spectrum(spectrum);
        if (options.residual != null) {
            double[] data = working.getData().clone();
            for (int i = 0; i < data.length; i++)
                data[i] -= options.residual[i];
            working.setData(data);
        }
        SortedMap<Compound,Set<ClusterEntry>> sites = new TreeMap<>(Comparator.comparing(Compound::getName).thenComparing(Compound::getId));
        for (ClusterId id : compounds) {
            Compound c = load(id, options);
            if (c == null)
                continue;
            c.applySpectrum(working);
            c.setClusterModel(options.model != null ? options.model : model);
            Set<ClusterEntry> entries = new TreeSet<>();
            for (int i = 0; i < c.getClusterCount(); i++)
                if (!c.getTransformWindow(i).isExcluded() && inNetRegion(c.getRange(i, true), settings))
                    entries.add(new ClusterEntry(id, i));
            if (!entries.isEmpty())
                sites.put(c, entries);
        }
        return ConcentrationFitter.fitWithSettings(working, options.model != null ? options.model : model, sites, settings, options.progress, options.cancel);
    }

    /** Whether part of the ppm range lies in an included region and in no excluded one. */
    private static boolean inNetRegion(Range range, FitSettings settings)
    {
        for (Range in : settings.getInclusionRegions()) {
            Range part = in == null ? null : in.intersect(range);
            if (part == null)
                continue;
            double covered = 0;
            for (Range out : settings.getExclusionRegions()) {
                Range cut = out == null ? null : out.intersect(part);
                covered += cut == null ? 0 : cut.width();
            }
            if (covered < part.width())
                return true;
        }
        return false;
    }

    /**
     * Writes the concentrations into the profile.
     * @return the concentrations they replace, which undo writes back
     */
    static Map<ClusterId,Concentration> toRegionMap(Map<ClusterId,Concentration> values, ClusterModel model)
    {
        Map<ClusterId,Concentration> previous = new HashMap<>();
        values.forEach((id, c) -> previous.put(id, model.getConcentration(id)));
        model.applyConcentrations(values);
        return previous;
    }

    /** The compound whose clusters stand for the selection: the one with the most clusters, or null. */
    static Compound estimateCompound(Set<ClusterId> compounds, Compound.Options options)
    {
        Compound best = null;
        for (ClusterId id : compounds) {
            Compound c = load(id, options);
            if (c != null && (best == null || c.getClusterCount() > best.getClusterCount()))
                best = c;
        }
        return best;
    }

    private static Compound load(ClusterId id, Compound.Options options)
    {
        if (options.overrides != null && options.overrides.containsKey(id))
            return new Compound(options.overrides.get(id));
        Compound placed = options.clusterSet == null ? null : options.clusterSet.getCompound(id);
        if (placed != null)
            return new Compound(placed);
        return CompoundLibrary.getInstance().contains(id) ? CompoundLibrary.getInstance().load(id) : null;
    }
}
