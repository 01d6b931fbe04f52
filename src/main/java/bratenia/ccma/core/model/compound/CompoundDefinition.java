package bratenia.ccma.core.model.compound;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A compound as the library defines it: clusters of peaks. A cluster has a centre (ppm), a window of allowed
 * positions around it, and peaks at offsets in Hz from the centre (from its J-couplings or a peak list), each with a
 * relative intensity (protons) and a width relative to the spectrum's line width.
 */
public class CompoundDefinition implements ClusterPeak
{
    /** One cluster of peaks. */
    public static final class Cluster
    {
        final double centre;
        final double window;
        final boolean excluded;
        final boolean phDependent;
        final List<double[]> peaks = new ArrayList<>();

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
        this.clusters = List.copyOf(clusters);
    }

    public CompoundDefinition(CompoundDefinition other)
    {
        this(other.uuid, other.name, other.reference, other.flags, other.validPhRange, other.clusters);
        comment = other.comment;
        frequency = other.frequency;
        concentration = other.concentration;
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
        return clusters.get(cluster).centre;
    }

    /** The half width in ppm of the positions the cluster may take. */
    public double getWindow(int cluster)
    {
        return clusters.get(cluster).window;
    }

    public boolean isExcluded(int cluster)
    {
        return clusters.get(cluster).excluded;
    }

    public boolean isPhDependent(int cluster)
    {
        return clusters.get(cluster).phDependent;
    }

    @Override
    public int getPeakCount(int cluster)
    {
        return clusters.get(cluster).peaks.size();
    }

    /** A peak's position in ppm at the definition's frequency, with the cluster at its centre. */
    public double getPeakPpm(int cluster, int peak)
    {
        return getClusterPpm(cluster) + clusters.get(cluster).peaks.get(peak)[0] / frequency;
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
}
