/*
 * Checks ConcentrationFitter on a fixed two-compound spectrum and QpSolver on small hand-made
 * systems. MIXTURE is built once in a static block and shared by every test. Each fit starts from
 * the spectrum's own FitSettings with only the inclusion region replaced. A failed fit returns a
 * map whose single key is named ERROR and whose value is the error code.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;
import org.ojalgo.array.ArrayR064;
import org.ojalgo.matrix.store.SparseStore;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import static bratenia.ccma.LibrarySpectra.add;
import static bratenia.ccma.LibrarySpectra.compound;
import static bratenia.ccma.LibrarySpectra.id;
import static bratenia.ccma.LibrarySpectra.noise;
import static bratenia.ccma.LibrarySpectra.spectrum;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The linear concentration fit and its bounded least-squares solver.
 */
class FittingTest
{
    /** Creatinine at 2 and lactate at 1 mmol/L, with noise. */
    private static final Spectrum MIXTURE = spectrum(7200, 2.0);

    static {
        // Built once for the class, so every test fits this same spectrum.
        add(MIXTURE, "Creatinine", 2.0, 0);
        add(MIXTURE, "Lactate", 1.0, 0);
        noise(MIXTURE, 0.2, 5);
    }

    private static SortedMap<Compound,Set<ClusterEntry>> sites(String... names)
    {
        // Ordered by compound name, so compounds reach the fit in a stable order.
        SortedMap<Compound,Set<ClusterEntry>> sites = new TreeMap<>(Comparator.comparing(Compound::getName));
        for (String name : names) {
            Compound c = compound(MIXTURE, name, 1.0);
            Set<ClusterEntry> entries = new HashSet<>();
            // Every cluster of the compound becomes a fitting site, with indices 0 to
            // getClusterCount() - 1.
            for (int i = 0; i < c.getClusterCount(); i++)
                entries.add(new ClusterEntry(c.getId(), i));
            sites.put(c, entries);
        }
        return sites;
    }

    /**
     * A fit over one region with the spectrum's default settings, from a profile with both at 1 mmol/L: the fit is
     * bounded by twice the concentration bound of each compound.
     */
    private static Map<ClusterId, Concentration> fit(double low, double high, CancelFlag cancel)
    {
        return fit(low, high, cancel, sites("Creatinine", "Lactate"));
    }

    private static Map<ClusterId, Concentration> fit(double low, double high, CancelFlag cancel, SortedMap<Compound,Set<ClusterEntry>> sites)
    {
        FitSettings settings = FitSettings.fromProfile(MIXTURE);
        // Replaces the default inclusion with the single ppm range under test, leaving the
        // exclusions as fromProfile set them.
        settings.setInclusionRegions(new Range[] {new Range(low, high)});
        ClusterModel profile = new ClusterModel();
        // Both compounds start at 1.0, against true amounts of 2.0 and 1.0.
        profile.setConcentration(id("Creatinine"), Concentration.of(1.0));
        profile.setConcentration(id("Lactate"), Concentration.of(1.0));
        return ConcentrationFitter.fitWithSettings(MIXTURE, profile, sites, settings, Progress.NONE, cancel);
    }

    @Test
    void fitRecoversTheConcentrationsOfATwoCompoundMixture()
    {
        Map<ClusterId, Concentration> result = fit(0.5, 4.5, CancelFlag.NONE);
        // Both values must come back within 0.02 of the amounts added to MIXTURE.
        assertEquals(2.0, result.get(id("Creatinine")).value(), 0.02);
        assertEquals(1.0, result.get(id("Lactate")).value(), 0.02);
    }

    @Test
    void aFitLeavesTheSiteSelectionAsItWasForTheNextFit()
    {
        SortedMap<Compound,Set<ClusterEntry>> sites = sites("Creatinine", "Lactate");
        Map<Compound,Set<ClusterEntry>> before = new TreeMap<>(sites.comparator());
        // A deep copy: each set is copied too, so a fit that changed a set in place would show up
        // in the comparison.
        sites.forEach((c, entries) -> before.put(c, new HashSet<>(entries)));
        // only lactate's first cluster lies in this region
        Map<ClusterId, Concentration> lactateOnly = fit(0.5, 2.0, CancelFlag.NONE, sites);
        // With only lactate in the region, the result must hold lactate alone, and the site map
        // must be unchanged for the following fit.
        assertEquals(Set.of(id("Lactate")), lactateOnly.keySet());
        assertEquals(before, sites);
        Map<ClusterId, Concentration> result = fit(0.5, 4.5, CancelFlag.NONE, sites);
        assertEquals(2.0, result.get(id("Creatinine")).value(), 0.02);
        assertEquals(1.0, result.get(id("Lactate")).value(), 0.02);
    }

    @Test
    void settingsFromTheSpectrumCoverItAndExcludeThePreferredRegions()
    {
        FitSettings settings = FitSettings.fromProfile(MIXTURE);
        // Inclusion runs from the ppm of point 8192 to 11.0. The exclusions are -0.5..0.5 and
        // 4.6..5.0 ppm, and the fit is upper bounded.
        assertArrayEquals(new Range[] {new Range(MIXTURE.toPpm(8192), 11.0)}, settings.getInclusionRegions());
        assertArrayEquals(new Range[] {new Range(-0.5, 0.5), new Range(4.6, 5.0)}, settings.getExclusionRegions());
        assertTrue(settings.isUpperBounded());
    }

    @Test
    void cancelledFitOrNoCompoundInTheRegionReturnsTheErrorCode()
    {
        // A cancel flag that always answers true gives code 5, and a 7.0 to 9.0 ppm region holding
        // no compound gives code 4.
        assertError(5, fit(0.5, 4.5, () -> true));
        assertError(4, fit(7.0, 9.0, CancelFlag.NONE));
    }

    private static void assertError(int code, Map<ClusterId, Concentration> result)
    {
        ClusterId key = result.keySet().iterator().next();
        // assertSame compares identity, so the key's name must be the same String instance as the
        // literal "ERROR".
        assertSame("ERROR", key.getName());
        assertEquals(code, result.get(key).value());
    }

    @Test
    void qpSolverHonoursLowerAndUpperBounds()
    {
        // y = A (-1, 5): the unbounded least-squares solution breaks both bounds
        double[][] a = {{1, 0}, {0, 1}, {1, 1}};
        SparseStore<Double> model = SparseStore.R064.make(3, 2);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 2; j++)
                model.set(i, j, a[i][j]);
        // The bounds are x0 in 0.5..10 and x1 in 0..3, and the unbounded answer (-1, 5) breaks
        // both.
        FitResult r = QpSolver.fitIterative(model, false, ArrayR064.FACTORY.copy(new double[] {-1, 5, 4}), null,
                List.of(new Range(0.5, 10), new Range(0, 3)), 5, 1.0, Progress.NONE, CancelFlag.NONE);
        // At (0.5, 3) the gradient of the squared error is +2 in x0 and -5 in x1. Lowering x0 or
        // raising x1 would reduce the error, but both are at their bounds, so this is the bounded
        // optimum.
        assertArrayEquals(new double[] {0.5, 3}, r.getCoefficients(), 1e-6);
    }

    @Test
    void anIterativeFitWithoutIterationsHasNoCoefficientsAndReadsAsErrorCodeZero()
    {
        SparseStore<Double> model = SparseStore.R064.make(2, 1);
        model.set(0, 0, 1);
        model.set(1, 0, 1);
        // Passes 0 where the test name places the iteration count. No coefficients may come back,
        // and the error code must read 0.
        FitResult r = QpSolver.fitIterative(model, false, ArrayR064.FACTORY.copy(new double[] {1, 2}), null,
                List.of(new Range(0, 10)), 0, 2.0, Progress.NONE, CancelFlag.NONE);
        assertNull(r.getCoefficients());
        assertEquals(0, r.getErrorCode());
    }
}
