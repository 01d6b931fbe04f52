/*
 * Tests Snapper and PhSnapper, which place a compound's clusters onto a spectrum. Each spectrum
 * holds a library compound added with its clusters shifted by MOVED, and the phases the snap
 * writes must come back within one and a half points of that shift. Other tests check a much
 * stronger peak beside a cluster, a spectrum with a pH error, and how overlapping clusters are
 * grouped.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static bratenia.ccma.LibrarySpectra.add;
import static bratenia.ccma.LibrarySpectra.compound;
import static bratenia.ccma.LibrarySpectra.noise;
import static bratenia.ccma.LibrarySpectra.spectrum;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Snapping library compounds onto spectra where their clusters lie elsewhere.
 */
class SnapperTest
{
    /**
     * The shift given to the compound added to the spectrum; it is also the phase value each
     * snapped cluster must end at.
     */
    private static final double MOVED = 0.004;

    private static List<ClusterEntry> entries(Compound c)
    {
        // One entry per cluster index of the compound, from 0 up to getClusterCount() - 1.
        List<ClusterEntry> list = new ArrayList<>();
        for (int i = 0; i < c.getClusterCount(); i++)
            list.add(new ClusterEntry(c.getId(), i));
        return list;
    }

    private static Spectrum moved(String name)
    {
        Spectrum s = spectrum(7200, 2.0);
        add(s, name, 2.0, MOVED);
        noise(s, 0.2, 4);
        return s;
    }

    @Test
    void snapMovesTheClustersToWhereTheSpectrumHasThem()
    {
        for (String name : List.of("Lactate", "Glucose")) {
            Spectrum s = moved(name);
            // The compound gets a new ClusterModel of its own, and snap writes the phases into
            // that model.
            Compound c = compound(s, name, 2.0);
            ClusterModel model = new ClusterModel();
            c.setClusterModel(model);
            new Snapper(s, model, c, entries(c)).snap();
            for (ClusterEntry e : entries(c))
                assertEquals(MOVED, model.getPhase(e).value(), 1.5 / s.getScale(), name + " " + e);
        }
    }

    @Test
    void snapIsNotDrawnToAStrongerPeakBesideTheCluster()
    {
        // lactate's doublet with a singlet ten times as high 8 points from its highest line
        Spectrum s = spectrum(7200, 2.0);
        add(s, "Lactate", 2.0, MOVED);
        double[] d = s.getData();
        int top = 0;
        // Finds the index of the highest point; on a tie the first one is kept.
        for (int i = 0; i < d.length; i++)
            if (d[i] > d[top])
                top = i;
        // Renders into the data a singlet ten times that height, eight points past it, with a
        // width of 2.0 times getRatioScale().
        new BaselineFitter(new PhasePoint[] {PhasePoint.of(10 * d[top], top + 8, 2.0 * s.getRatioScale())}).render(false, new double[][] {d});
        noise(s, 0.2, 4);
        Compound c = compound(s, "Lactate", 2.0);
        ClusterModel model = new ClusterModel();
        c.setClusterModel(model);
        new Snapper(s, model, c, entries(c)).snap();
        // Cluster 0 must still land at MOVED rather than at the singlet eight points away.
        assertEquals(MOVED, model.getPhase(entries(c).get(0)).value(), 1.5 / s.getScale());
    }

    @Test
    void snapWithAPhErrorOfThreeTenthsStepsThroughEveryPhStep()
    {
        Spectrum s = moved("Lactate");
        // The pH error of 0.3 is set before the compound is made from the spectrum. The clusters
        // must still come out at MOVED.
        s.setPhError(0.3);
        Compound c = compound(s, "Lactate", 2.0);
        ClusterModel model = new ClusterModel();
        c.setClusterModel(model);
        new Snapper(s, model, c, entries(c)).snap();
        for (ClusterEntry e : entries(c))
            assertEquals(MOVED, model.getPhase(e).value(), 1.5 / s.getScale(), e.toString());
    }

    @Test
    void overlappingClustersFormOneGroupWhateverTheirOrder()
    {
        // with 8 Hz lines glucose's clusters 2-3, 3-5 and 5-6 overlap, one chain; 2 and 6 come first
        Spectrum s = spectrum(7200, 8.0);
        Compound c = compound(s, "Glucose", 2.0);
        List<ClusterEntry> targets = new ArrayList<>();
        // The targets are given out of order, so 2 and 6 can only join through 5 and 3, which are
        // seen later.
        for (int i : List.of(2, 6, 5, 3))
            targets.add(new ClusterEntry(c.getId(), i));
        // Each group is a list of cluster indices. A single group must hold all four, in any
        // order.
        List<List<Integer>> groups = new Snapper(s, new ClusterModel(), c, targets).groupOverlapping(c);
        assertEquals(1, groups.size(), groups.toString());
        assertEquals(Set.of(2, 3, 5, 6), new HashSet<>(groups.get(0)));
    }

    @Test
    void phSnapperGivesAModelWithTheClustersWhereTheSpectrumHasThem()
    {
        Spectrum s = moved("Lactate");
        Compound c = compound(s, "Lactate", 2.0);
        // Here snap returns the model, and the phases are read from that result.
        ClusterModel model = new PhSnapper(s, new ClusterModel(), c, entries(c).toArray(new ClusterEntry[0])).snap();
        for (ClusterEntry e : entries(c))
            assertEquals(MOVED, model.getPhase(e).value(), 1.5 / s.getScale());
    }
}
