package bratenia.ccma.core.model.compound;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.selection.CompoundSelection;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.ClusterMode;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A compound as the library defines it: clusters of peaks. A cluster has a centre (ppm), a window of allowed
 * positions around it, and peaks at offsets in Hz from the centre (from its J-couplings or a peak list), each with a
 * relative intensity (protons) and a width relative to the spectrum's line width. A peak's position and a cluster's
 * window bounds may be replaced by formulas of the variables {@code ph}, {@code phdelta} and {@code minxform}.
 */
public class CompoundDefinition
{
    /** One cluster of peaks. */
    public static final class Cluster
    {
        /**
         * Hz offsets are divided by the definition's frequency (MHz) to give ppm, so the same
         * cluster fits any spectrometer once setSpectrum has run.
         */
        final double centre;
        final double window;
        final boolean excluded;
        final boolean phDependent;
        /**
         * Each entry is {offset in Hz, height, width}; getPeakOffset, getPeakHeight and
         * getPeakWidth read indices 0, 1 and 2.
         */
        final List<double[]> peaks = new ArrayList<>();
        /**
         * Zero until set, and at zero the cluster stays at its centre whatever the pH.
         */
        double phSlope;

        /**
         * @param window the half width in ppm of the positions the cluster may take
         * @param phDependent whether the cluster's position follows the pH
         */
        public Cluster(double centre, double window, boolean excluded, boolean phDependent)
        {
            this.centre = centre;
            this.window = window;
            this.excluded = excluded;
            this.phDependent = phDependent;
        }

        /** Adds a peak at an offset in Hz from the centre. */
        public Cluster addPeak(double offsetHz, double height, double width)
        {
            peaks.add(new double[] {offsetHz, height, width});
            return this;
        }

        /** Moves the cluster by the slope (ppm per pH unit) times the pH's difference from 7. */
        public Cluster setPhSlope(double slope)
        {
            phSlope = slope;
            return this;
        }
    }

    private UUID uuid;
    private String name;
    private String comment = "";
    private double frequency = 600.0;
    private final boolean reference;
    private final long flags;
    private final Range validPhRange;
    private Concentration concentration = Concentration.NONE;
    private final List<Cluster> clusters;

    /**
     * @param reference whether this is a chemical-shift reference (DSS)
     * @param validPhRange the pH range the definition holds for
     */
    public CompoundDefinition(UUID uuid, String name, boolean reference, long flags, Range validPhRange, List<Cluster> clusters)
    {
        this.uuid = uuid;
        this.name = name;
        this.reference = reference;
        this.flags = flags;
        this.validPhRange = validPhRange;
        // List.copyOf gives an unmodifiable list and throws on a null cluster; later changes to
        // the caller's list are not seen, but the Cluster objects themselves are shared.
        this.clusters = List.copyOf(clusters);
    }

    public CompoundDefinition(CompoundDefinition other)
    {
        // Copies share the Cluster objects, so addPeak or setPhSlope on a cluster of one copy
        // shows in the other.
        this(other.uuid, other.name, other.reference, other.flags, other.validPhRange, other.clusters);
        comment = other.comment;
        frequency = other.frequency;
        concentration = other.concentration;
        // The maps are copied, so a formula set on one copy later does not reach the other; the
        // Expression objects in them are shared.
        peakExpressions.putAll(other.peakExpressions);
        lowerWindows.putAll(other.lowerWindows);
        upperWindows.putAll(other.upperWindows);
        modes.putAll(other.modes);
        // Copying the variables lets setSpectrum on the copy move its peaks without moving the
        // original's.
        variables.putAll(other.variables);
        selection = other.selection;
    }

    public ClusterId getId()
    {
        return new ClusterId(uuid, 1L, name);
    }

    public void setId(UUID uuid)
    {
        this.uuid = uuid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /** The spectrometer frequency (MHz) the peak positions in ppm are given at. */
    public void setFrequency(double frequency)
    {
        this.frequency = frequency;
    }

    public boolean isReference()
    {
        return reference;
    }

    public long getFlags()
    {
        return flags;
    }

    public Range getValidPhRange()
    {
        return validPhRange;
    }

    public Concentration getConcentration()
    {
        return concentration;
    }

    public void setConcentration(Concentration concentration)
    {
        this.concentration = concentration;
    }

    public int getClusterCount()
    {
        return clusters.size();
    }

    public double getClusterPpm(int cluster)
    {
        // The centre holds at pH 7 and moves linearly with slope: centre 3.0, slope 0.05, ph 7.4
        // gives 3.0 + 0.05 * 0.4 = 3.02 ppm.
        return clusters.get(cluster).centre + clusters.get(cluster).phSlope * (variables.get("ph") - 7.0);
    }

    /** The half width in ppm of the positions the cluster may take. */
    public double getWindow(int cluster)
    {
        return clusters.get(cluster).window;
    }

    public boolean isExcluded(int cluster)
    {
        // Goes by the mode, so a mode set with setClusterMode overrides the constructor's excluded
        // flag.
        return getClusterMode(cluster) == ClusterMode.EXCLUDED;
    }

    public boolean isPhDependent(int cluster)
    {
        return clusters.get(cluster).phDependent;
    }

    public int getPeakCount(int cluster)
    {
        return clusters.get(cluster).peaks.size();
    }

    /** A peak's position in ppm at the definition's frequency, with the cluster at its centre. */
    public double getPeakPpm(int cluster, int peak)
    {
        Expression e = peakExpressions.get(List.of(cluster, peak));
        // A formula set for the peak wins; otherwise Hz over MHz gives ppm, e.g. an offset of 6 Hz
        // at 600 MHz adds 0.01 ppm. A null formula falls back to the computed position.
        return e != null ? evaluate(e) : getClusterPpm(cluster) + clusters.get(cluster).peaks.get(peak)[0] / frequency;
    }

    /** A peak's intensity in protons. */
    public double getPeakHeight(int cluster, int peak)
    {
        return clusters.get(cluster).peaks.get(peak)[1];
    }

    /** A peak's width relative to the spectrum's line width. */
    public double getPeakWidth(int cluster, int peak)
    {
        return clusters.get(cluster).peaks.get(peak)[2];
    }

    /** A peak's offset in Hz from its cluster's centre. */
    public double getPeakOffset(int cluster, int peak)
    {
        return clusters.get(cluster).peaks.get(peak)[0];
    }

    /**
     * Keys are List.of(cluster, peak); lists compare by value, so a freshly built key finds the
     * entry.
     */
    private final Map<List<Integer>,Expression> peakExpressions = new HashMap<>();
    private final Map<Integer,Expression> lowerWindows = new HashMap<>();
    private final Map<Integer,Expression> upperWindows = new HashMap<>();
    private final Map<Integer,ClusterMode> modes = new HashMap<>();
    /**
     * Copied out of Map.of so setSpectrum can replace values; with ph at 7 the pH slopes have no
     * effect until a spectrum is set.
     */
    private final Map<String,Double> variables = new HashMap<>(Map.of("ph", 7.0, "phdelta", 0.0, "minxform", 0.0));
    private CompoundSelection selection;

    /** The value of a formula with the definition's variables; NaN where it uses another. */
    public double evaluate(Expression e)
    {
        try {
            // Callers see NaN rather than an exception, so a result must be checked with
            // Double.isNaN before use.
            return e.evaluate(variables);
        }
        catch (ExpressionException x) {
            return Double.NaN;
        }
    }

    /** A peak's position formula: the one set, or the position as a constant. */
    public Expression getPeak(int cluster, int peak)
    {
        Expression e = peakExpressions.get(List.of(cluster, peak));
        double slope = clusters.get(cluster).phSlope;
        if (e == null && slope != 0)
            return Expression.parse(String.format(java.util.Locale.ROOT, "%.9f + %.9f * (ph - 7)", getPeakPpm(cluster, peak) - slope * (variables.get("ph") - 7.0), slope));
        // With no slope, the position at the current ph is frozen as a constant.
        return e != null ? e : Expression.constant(getPeakPpm(cluster, peak));
    }

    public void setPeakPpmExpression(int cluster, int peak, Expression e)
    {
        peakExpressions.put(List.of(cluster, peak), e);
    }

    /** The lower bound (ppm) of the positions a cluster may take: the formula set, or centre - window. */
    public Expression getLowerWindowExpression(int cluster)
    {
        // getOrDefault builds the default on every call, from the current ph: centre 3.02 and
        // window 0.03 give 2.99.
        return lowerWindows.getOrDefault(cluster, Expression.constant(getClusterPpm(cluster) - getWindow(cluster)));
    }

    public void setLowerWindowExpression(int cluster, Expression e)
    {
        lowerWindows.put(cluster, e);
    }

    /** The upper bound (ppm) of the positions a cluster may take: the formula set, or centre + window. */
    public Expression getUpperWindowExpression(int cluster)
    {
        return upperWindows.getOrDefault(cluster, Expression.constant(getClusterPpm(cluster) + getWindow(cluster)));
    }

    public void setUpperWindowExpression(int cluster, Expression e)
    {
        upperWindows.put(cluster, e);
    }

    public ClusterMode getClusterMode(int cluster)
    {
        // A mode set with setClusterMode wins over the excluded flag given at construction.
        return modes.getOrDefault(cluster, clusters.get(cluster).excluded ? ClusterMode.EXCLUDED : ClusterMode.DEFAULT);
    }

    public void setClusterMode(int cluster, ClusterMode mode)
    {
        modes.put(cluster, mode);
    }

    /** The concentration the peak heights are given at: 1 mmol/L. */
    public Concentration getReferenceConcentration()
    {
        return Concentration.of(1.0);
    }

    /** Takes the spectrum's frequency and its pH (with its error) as the formulas' {@code ph} and {@code phdelta}. */
    public void setSpectrum(Spectrum spectrum)
    {
        // Replaces the frequency, so later Hz offsets convert at the spectrum's MHz; minxform
        // keeps its value.
        setFrequency(spectrum.getFrequency());
        variables.put("ph", spectrum.getPh().getValue());
        variables.put("phdelta", spectrum.getPhError());
    }

    /** The selection the definition was chosen from, or null. */
    public void setSelection(CompoundSelection selection)
    {
        this.selection = selection;
    }
}
