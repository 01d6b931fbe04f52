package bratenia.ccma.core.model.compound;

import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.peak.LineShape;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.Range;

import java.util.Map;
import java.util.function.IntConsumer;

/**
 * A library compound placed on a spectrum: its peaks at the spectrum's frequency, moved by the offsets and scaled
 * by the concentration of a profile (cluster model), or by its own when set.
 */
public class Compound
{
    /** The share of a peak's area its range holds. */
    private static final double RANGE_FRACTION = 0.95;

    /** The positions a cluster may take, in ppm. */
    public static final class TransformWindow
    {
        private final double low;
        private final double high;
        private final boolean excluded;

        TransformWindow(double low, double high, boolean excluded)
        {
            this.low = low;
            this.high = high;
            this.excluded = excluded;
        }

        public Double low()
        {
            return low;
        }

        public Double high()
        {
            return high;
        }

        public boolean isExcluded()
        {
            return excluded;
        }

        @Override
        public String toString()
        {
            return "[" + low + ", " + high + "]" + (excluded ? " excluded" : "");
        }
    }

    /** How compounds are fitted: progress and cancellation, where they come from, and what they are fitted on. */
    public static final class Options
    {
        public final Progress progress;
        public final CancelFlag cancel;
        /** Compounds to use instead of the library's, or null. */
        public final Map<ClusterId,Compound> overrides;
        /** The placed compounds to use, or null. */
        public final ClusterSet clusterSet;
        /** A line subtracted from the spectrum before the fit (the other compounds), or null. */
        public final double[] residual;
        /** The profile whose concentrations the fit starts from, or null. */
        public final ClusterModel settings;
        /** The profile whose offsets place the compounds, or null. */
        public final ClusterModel model;
        /** The spectrum fitted on, or null for the one given to the fit. */
        public final Spectrum spectrum;

        public Options()
        {
            this(null, null, null, null, null, null, null, null);
        }

        public Options(Progress progress, CancelFlag cancel, Map<ClusterId,Compound> overrides, ClusterSet clusterSet, double[] residual, ClusterModel settings, ClusterModel model, Spectrum spectrum)
        {
            // Null progress and cancel are replaced by NONE so fit code need not check them. All
            // other fields may stay null.
            this.progress = progress == null ? Progress.NONE : progress;
            this.cancel = cancel == null ? CancelFlag.NONE : cancel;
            this.overrides = overrides;
            this.clusterSet = clusterSet;
            this.residual = residual;
            this.settings = settings;
            this.model = model;
            this.spectrum = spectrum;
        }
    }

    private final CompoundDefinition definition;
    private final double[] shifts;
    private Spectrum spectrum;
    private ClusterModel model;
    private Concentration concentration = Concentration.NONE;

    public Compound(CompoundDefinition definition)
    {
        // A new CompoundDefinition is built from the one given, because applySpectrum sets the
        // spectrum on it.
        this.definition = new CompoundDefinition(definition);
        // There is one own offset per cluster, and each starts at 0.
        this.shifts = new double[definition.getClusterCount()];
    }

    public Compound(Compound other)
    {
        this(other.definition);
        // Offsets are copied into this compound's own array. The spectrum, profile and
        // concentration are shared by reference.
        System.arraycopy(other.shifts, 0, shifts, 0, shifts.length);
        spectrum = other.spectrum;
        model = other.model;
        concentration = other.concentration;
    }

    public ClusterId getId()
    {
        return definition.getId();
    }

    public String getName()
    {
        return definition.getName();
    }

    public long getFlags()
    {
        return definition.getFlags();
    }

    public ProcessingMode getProcessingMode()
    {
        return ProcessingMode.PEAK_BASED;
    }

    public Range getValidPhRange()
    {
        return definition.getValidPhRange();
    }

    /** Places the compound on a spectrum: its peaks take the spectrum's frequency and pH. */
    public void applySpectrum(Spectrum spectrum)
    {
        this.spectrum = spectrum;
        definition.setSpectrum(spectrum);
    }

    /** The profile whose offsets and concentration apply, or null. */
    public void setClusterModel(ClusterModel model)
    {
        this.model = model;
    }

    /** The concentration used: the compound's own, else the profile's, else 1 mmol/L. */
    public Concentration getConcentration()
    {
        // A concentration set on the compound wins. With no profile, an unset one is returned as
        // is, and getIntensity then uses 1.
        if (!concentration.isUnset() || model == null)
            return concentration;
        return model.getConcentration(getId());
    }

    public void setConcentration(Concentration concentration)
    {
        this.concentration = concentration;
    }

    public int getClusterCount()
    {
        return definition.getClusterCount();
    }

    /** The total number of peaks. */
    public int getPeakCount()
    {
        int n = 0;
        for (int c = 0; c < getClusterCount(); c++)
            n += getPeakCount(c);
        return n;
    }

    public int getPeakCount(int cluster)
    {
        return definition.getPeakCount(cluster);
    }

    /** The compound's own offset of a cluster in ppm, added to the profile's. */
    public double getValue(int cluster)
    {
        return shifts[cluster];
    }

    public void set(int cluster, ParameterValue offset)
    {
        // Only the offset's value is kept. Whether it is fixed is not stored here.
        shifts[cluster] = offset.value();
    }

    private double offset(int cluster)
    {
        double d = shifts[cluster];
        // The profile's offset adds to the compound's own, e.g. 0.01 + 0.02 = 0.03 ppm.
        if (model != null)
            d += model.getPhase(new ClusterEntry(getId(), cluster)).value();
        return d;
    }

    /** A cluster's position in ppm. */
    public double getClusterPosition(int cluster)
    {
        // For example, a cluster at 3.20 ppm with a total offset of 0.03 sits at 3.23 ppm.
        return definition.getClusterPpm(cluster) + offset(cluster);
    }

    public double getPpm(int cluster, int peak)
    {
        return definition.getPeakPpm(cluster, peak) + offset(cluster);
    }

    /** A peak's width relative to the spectrum's line width. */
    public double getWidth(int cluster, int peak)
    {
        return definition.getPeakWidth(cluster, peak);
    }

    /** A peak's intensity: protons times the concentration in mmol/L (1 when none is known). */
    public double getIntensity(int cluster, int peak)
    {
        Concentration c = getConcentration();
        // For example, a peak height of 2 at 5 mmol/L gives 10. With the concentration unset it
        // stays 2.
        return definition.getPeakHeight(cluster, peak) * (c.isUnset() ? 1.0 : c.value());
    }

    public TransformWindow getTransformWindow(int cluster)
    {
        // The window is built anew on each call by evaluating the definition's bound expressions.
        return new TransformWindow(definition.evaluate(definition.getLowerWindowExpression(cluster)), definition.evaluate(definition.getUpperWindowExpression(cluster)), definition.isExcluded(cluster));
    }

    public boolean isPhDependent(int cluster)
    {
        return definition.isPhDependent(cluster);
    }

    public boolean isExcluded(ClusterEntry entry)
    {
        return definition.isExcluded(entry.getIndex());
    }

    public Range getRange(int cluster, boolean ppm)
    {
        Range range = null;
        for (int p = 0; p < getPeakCount(cluster); p++) {
            // applySpectrum must have been called first, since spectrum is null until then. Each
            // peak is traced in points, with its width scaled by the spectrum's ratio scale. The
            // cluster's range is the union over its peaks.
            Range r = LineShape.trace(spectrum.convert(Unit.PPM, Unit.PTS, getPpm(cluster, p)), getWidth(cluster, p) * spectrum.getRatioScale(), RANGE_FRACTION);
            range = range == null ? r : range.union(r);
        }
        // A cluster with no peaks gives Range.EMPTY, in either unit.
        if (range == null)
            return Range.EMPTY;
        // The union is built in points and converted to ppm only at the end.
        return ppm ? spectrum.convertRange(Unit.PTS, Unit.PPM, range) : range;
    }

    /** Runs the action for each cluster index. */
    public void forEachPeak(IntConsumer action)
    {
        for (int c = 0; c < getClusterCount(); c++)
            action.accept(c);
    }

    public ClusterEntry getPeakRef(int cluster)
    {
        return new ClusterEntry(getId(), cluster);
    }

    /** Runs the action for each peak index of a cluster. */
    public void forEachSite(int cluster, IntConsumer action)
    {
        for (int p = 0; p < getPeakCount(cluster); p++)
            action.accept(p);
    }

    public Expression getPeak(int cluster, int peak)
    {
        return definition.getPeak(cluster, peak);
    }
}
