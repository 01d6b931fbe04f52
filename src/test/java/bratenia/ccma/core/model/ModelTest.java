/*
 * Exercises the core data model through its real classes. It covers the compound library's cluster
 * and peak data, simulating a compound into a spectrum through BaselineModel, writing and reading
 * CNX files, unit conversions on a Spectrum, and ProfileSession's events and locks. The tests
 * share two helpers: a lookup of library ids by name, and a spectrum whose numbers fix the units
 * at 600 MHz and 7200 Hz over 8192 points. The sample file under the main resources serves as a
 * real profiled spectrum.
 */
package bratenia.ccma.core.model;

import bratenia.ccma.FxTestSupport;

import bratenia.ccma.core.data.spectrum.processing.RegionDeletion;
import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler2.clusters.ProfilerListener;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.range.Range;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data model's jobs through the real classes: library, simulation, CNX files, units and the session.
 */
class ModelTest
{
    /**
     * Finds a library compound's id by its display name; orElseThrow makes a misspelt name fail
     * the test at once.
     */
    private static ClusterId id(String name)
    {
        return CompoundLibrary.getInstance().getDefinitions().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    /** 600 MHz, 7200 Hz over 8192 points, 0 ppm at the point of 11 ppm from the left. */
    private static Spectrum spectrum(double[] data)
    {
        // The last argument is the offset in points. 8192 points over 7200 Hz at 600 MHz is 682.67
        // points per ppm, so 11 ppm lies 11 × 682.67 ≈ 7509.3 points from the left, which the
        // units test confirms by toPpm(0) giving 11.
        Spectrum s = new Spectrum(data, null, 600.0, 7200.0, 11.0 * 8192 * 600.0 / 7200.0);
        s.setLineWidth(1.5);
        return s;
    }

    @Test
    void libraryFindsLactateAsAQuartetAndADoublet()
    {
        CompoundDefinition lactate = CompoundLibrary.getInstance().find(id("Lactate"));
        assertEquals(2, lactate.getClusterCount());
        assertEquals(1.319, lactate.getClusterPpm(0), 1e-9);
        assertEquals(2, lactate.getPeakCount(0));
        assertEquals(4, lactate.getPeakCount(1));
        lactate.setFrequency(600.0);
        // At 600 MHz a 6.9 Hz split is 6.9 / 600 = 0.0115 ppm, the gap between the first two peaks
        // of cluster 0.
        assertEquals(6.9 / 600.0, lactate.getPeakPpm(0, 1) - lactate.getPeakPpm(0, 0), 1e-12);
        assertEquals(1.5, lactate.getPeakHeight(0, 0), 1e-12);
        assertTrue(CompoundLibrary.getInstance().find(id("DSS")).isReference());
    }

    @Test
    void simulatedCreatinineHasItsPeaksWhereTheLibraryPutsThem()
    {
        Spectrum s = spectrum(new double[8192]);
        Compound creatinine = CompoundLibrary.getInstance().load(id("Creatinine"));
        creatinine.applySpectrum(s);
        creatinine.setConcentration(Concentration.of(2.0));
        double[] out = new double[s.getSize()];
        // BaselineModel writes the simulated signal of the compound alone into out, the single
        // buffer passed in the outer array.
        new BaselineModel(creatinine, s, null, false).apply(false, new double[][] {out});
        List<Integer> maxima = new ArrayList<>();
        // A point counts as a maximum when it rises above its left neighbour and is not below its
        // right one, so a flat two-point top is counted once; the two end points are never
        // checked.
        for (int i = 1; i < out.length - 1; i++)
            if (out[i] > out[i - 1] && out[i] >= out[i + 1])
                maxima.add(i);
        assertEquals(2, maxima.size());
        assertEquals(s.convert(Unit.PPM, Unit.PTS, 4.050), maxima.get(0), 1.0);
        assertEquals(s.convert(Unit.PPM, Unit.PTS, 3.039), maxima.get(1), 1.0);
        double area = 0;
        for (double v : out)
            area += v;
        // The sum over all points is expected to be five times the concentration, so 10 for 2.0,
        // within 0.2.
        assertEquals(5 * 2.0, area, 0.2);
    }

    @Test
    void cnxFileGivesBackTheSpectrumAndProfile(@TempDir Path dir) throws Exception
    {
        double[] data = new double[64];
        for (int i = 0; i < data.length; i++)
            data[i] = Math.sin(i) * 1e3 / 7;
        Spectrum s = spectrum(data);
        s.setPh(new PhaseParameter(6.8));
        s.setPhError(0.1);
        s.getProcessingSteps().add(new RegionDeletion(new Range(3, 9)));
        // A Whittaker spline baseline with its two settings and two anchor points, so that
        // regions() has something to compare after the round trip.
        s.regions().add(new Baseline(new BaselineSpec(BaselineType.WHITTAKER_SPLINE, Map.of("wh_spline.num.bp", 20, "wh_spline.lambda", 1e5)), new Point2D(0, 1.5), new Point2D(63, -2)));
        ClusterModel model = new ClusterModel();
        ClusterId lactate = id("Lactate");
        // Only the concentration and the phase carry the true flag; the last assertion expects the
        // read model to report Lactate as both fitted and transformed.
        model.setConcentration(lactate, Concentration.of(2.5, true));
        model.setPhase(new ClusterEntry(lactate, 1), ParameterValue.of(-0.004, true));
        model.getState(lactate).setStarred(true);
        model.getState(lactate).setCustomColor("#ff8800");
        // The space in the name checks that such paths write and read.
        Path file = dir.resolve("a b.cnx");
        CnxReader.write(file, new CnxContents(s, model));

        assertEquals(ReadResult.SUCCESS, CnxReader.check(file));
        CnxContents back = CnxReader.read(file);
        // The Spectrum is rebuilt from the read contents so its fields can be compared one by one
        // with the original.
        Spectrum r = new Spectrum(back);
        assertArrayEquals(data, r.getData());
        assertEquals(s.getOffset(), r.getOffset());
        assertEquals(s.getLineWidth(), r.getLineWidth());
        assertEquals(6.8, r.getPh().getValue());
        assertEquals(0.1, r.getPhError());
        assertEquals(s.getProcessingSteps(), r.getProcessingSteps());
        assertEquals(s.regions(), r.regions());
        assertEquals(model, back.getClusterModel());
        assertTrue(back.getClusterModel().isFitted(lactate) && back.getClusterModel().isTransformed(lactate));
    }

    @Test
    void unitsConvertBetweenPpmHzAndPoints()
    {
        Spectrum s = spectrum(new double[8192]);
        // 0 ppm maps to the offset itself, and Hz is ppm times the 600 MHz frequency.
        assertEquals(s.getOffset(), s.convert(Unit.PPM, Unit.PTS, 0.0), 1e-9);
        assertEquals(600.0 * 1.319, s.convert(Unit.PPM, Unit.HZ, 1.319), 1e-9);
        double pts = s.convert(Unit.HZ, Unit.PTS, 600.0 * 1.319);
        assertEquals(1.319, s.toPpm(pts), 1e-12);
        assertEquals(11.0, s.toPpm(0), 1e-12);
        // Widths skip the offset: 1 Hz is 8192 / 7200 ≈ 1.138 points.
        assertEquals(8192 / 7200.0, s.convertWidth(Unit.HZ, Unit.PTS, 1.0), 1e-12);
        // A shift of 0.01 × getScale() points becomes −0.01, so a positive move in points is a
        // negative ppm value.
        assertEquals(-0.01, ParameterValue.fromPoints(0.01 * s.getScale(), s, false).value(), 1e-12);
    }

    @Test
    void sessionTellsOfSelectionAndLockChangesOnTheFxThread() throws Exception
    {
        FxTestSupport.startFx();
        CnxContents sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        ProfileSession session = new ProfileSession();
        session.setSpectrum(new Spectrum(sample), "profiler.cnx");
        session.setClusterModel(sample.getClusterModel());
        // Running an empty task on the FX thread and waiting for it lets anything queued by the
        // setup calls run before the listener is added, so those events are not recorded.
        FxTestSupport.fx(() -> null);
        List<String> events = new ArrayList<>();
        session.getClusterSet().addListener(new ProfilerListener()
        {
            @Override
            public void clustersChanged()
            {
                events.add("clusters on FX " + javafx.application.Platform.isFxApplicationThread());
            }

            @Override
            public void selectionChanged()
            {
                events.add("selection" + session.getSelectedClusterIds().size());
            }
        });
        ClusterId lactate = id("Lactate");
        FxTestSupport.fx(() -> {
            // The first set names an id the model does not hold and the second holds Lactate
            // alone; the expected list below has a single selection event, of size 1.
            session.restoreSelection(Set.of(lactate, new ClusterId(java.util.UUID.randomUUID(), 1L, "other")));
            session.restoreSelection(Set.of(lactate));
            return null;
        });
        // Selecting a compound selects every one of its clusters, here Lactate's clusters 0 and 1.
        assertEquals(Set.of(new ClusterEntry(lactate, 0), new ClusterEntry(lactate, 1)), session.getSelectedClusterEntries());
        assertEquals(lactate, session.getActiveClusterId());
        // a background task locks the session, as the scaling and the fits do
        session.lock("fit");
        // Locks are held by name: releasing "fit" while "snap" is still held keeps the session
        // locked.
        session.lock("snap");
        session.unlock("fit");
        assertTrue(session.isLocked());
        session.unlock("snap");
        // Drains the FX queue so events posted there by the lock calls are recorded before the
        // list is checked.
        FxTestSupport.fx(() -> null);
        // Both cluster events ran on the FX thread, although lock and unlock were called from the
        // test thread.
        assertEquals(List.of("selection1", "clusters on FX true", "clusters on FX true"), events);
        assertEquals("DSS", session.getReferenceCompound().getName());
    }

    @Test
    void damagedOrMissingCnxFileGivesTheReadersError(@TempDir Path dir) throws Exception
    {
        Path damaged = dir.resolve("damaged.cnx");
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("src/main/resources/profiler.cnx")));
        // Index 1 is the file's second line; a spectrum record whose last field is not a number
        // makes check report DAMAGED and read return null.
        lines.set(1, "spectrum\t600.13\tnot a number");
        Files.write(damaged, lines);
        assertEquals(ReadResult.DAMAGED, CnxReader.check(damaged));
        assertNull(CnxReader.read(damaged));
        assertEquals(ReadResult.NOT_FOUND, CnxReader.check(dir.resolve("missing.cnx")));
    }

    @Test
    void sampleFileHoldsTheLibraryCompoundsAtTheirConcentrations()
    {
        CnxContents sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        assertNotNull(sample);
        ClusterModel model = sample.getClusterModel();
        // The sample profiles every compound in the library.
        assertEquals(CompoundLibrary.getInstance().getDefinitions().size(), model.profiledCount());
        assertEquals(2.0, model.getConcentration(id("Lactate")).value());
        Spectrum s = new Spectrum(sample);
        Compound dss = CompoundLibrary.getInstance().load(id("DSS"));
        dss.applySpectrum(s);
        dss.setClusterModel(model);
        // The point nearest 0 ppm, where the reference compound DSS is simulated.
        int peak = (int) Math.round(s.convert(Unit.PPM, Unit.PTS, 0.0));
        double expected = new BaselineModel(dss, s, null, false).valueAt(peak);
        // The sample's data matches the simulated DSS value within 10 and is at least 100 there,
        // so the match is not just two values near zero.
        assertEquals(expected, s.getData()[peak], 10.0);
        assertFalse(s.getData()[peak] < 100);
    }
}
