/*
 * Runs the Profiler's fitting actions against the sample session held by ProfilerTestContext, then
 * checks the resulting concentrations, cluster phases and undo. Each test prepares the session's
 * cluster model on the FX thread. It then runs an action wrapped in DelegatingAction, either
 * straight through with run or through a dialog with execute and awaitRun. Copies of the model are
 * compared, so later changes to the session cannot alter the values under test. All contexts are
 * closed after each test.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.ProfilerTestContext;
import bratenia.ccma.profiler2.clusters.ProfilerListenerBase;
import bratenia.ccma.profiler2.clusters.actions.DelegatingAction;
import bratenia.ccma.profiler2.clusters.actions.edit.ClearConcentrationsAction;
import bratenia.ccma.profiler2.clusters.actions.fitting.AutoFitFactory;
import bratenia.utils.command.Command;

import java.util.Map;
import java.util.Set;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static bratenia.ccma.profiler2.ProfilerTestContext.await;
import static bratenia.ccma.FxTestSupport.fx;
import static bratenia.ccma.profiler2.ProfilerTestContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fitting jobs of the Profiler through their actions and dialogs: quick fit, fit with the settings dialog,
 * snapping, automated fit, and a cancelled fit.
 */
class FittingActionsTest
{
    /**
     * Concentrations the sample holds, which fits must recover within 5%.
     */
    private static final Map<String,Double> SAMPLE = Map.of("Alanine", 1.0, "Citrate", 0.8, "Creatinine", 1.5, "DSS", 0.5, "Glucose", 3.0, "Lactate", 2.0);
    private static final String DIALOG = "Concentration Fitting";

    private final ProfilerTestContext ctx = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
    private final ClusterId lactate = id("Lactate");

    @AfterEach
    void close()
    {
        ProfilerTestContext.closeAll();
    }

    private ClusterModel model()
    {
        // A copy of the session's model, made on the FX thread.
        return fx(() -> new ClusterModel(ctx.getSession().getClusterModel()));
    }

    /** Sets every concentration to 1 mmol/L, unfitted. */
    private ClusterModel guess()
    {
        // Writes the guess into the session and returns a separate copy, so later comparisons see
        // the guess and not what a fit makes of it.
        return fx(() -> {
            ClusterModel m = new ClusterModel(ctx.getSession().getClusterModel());
            m.getCompounds().forEach(id -> m.setConcentration(id, Concentration.of(1.0)));
            ctx.getSession().setClusterModel(m);
            return new ClusterModel(m);
        });
    }

    private double offset(ClusterId id, int cluster)
    {
        // Phase of the given cluster of a compound, read from the session's current model.
        return fx(() -> ctx.getSession().getClusterModel().getPhase(new ClusterEntry(id, cluster)).value());
    }

    @Test
    void quickFitRecoversTheSampleConcentrationsAndUndoRestoresThem() throws Exception
    {
        ClusterModel guessed = guess();
        ctx.run(new DelegatingAction(ctx, ConcentrationFittingTask.createQuick(ctx)));
        ClusterModel fitted = model();
        for (ClusterId id : fitted.getCompounds()) {
            // Each fitted value must be within 5% of the sample value and marked as fitted.
            assertEquals(SAMPLE.get(id.getName()), fitted.getConcentration(id).value(), 0.05 * SAMPLE.get(id.getName()), id.getName());
            assertTrue(fitted.isFitted(id));
        }
        ctx.undo();
        // Undo is awaited by polling until the session model equals the guess again.
        await(() -> ctx.getSession().getClusterModel().equals(guessed));
    }

    @Test
    void quickFitWithTheDefaultLimitRecoversClearedConcentrations() throws Exception
    {
        fx(() -> {
            ctx.getSession().restoreSelection(Set.of(id("Citrate"), id("Creatinine")));
            return null;
        });
        // Clears the two selected concentrations before the quick fit. The fit must restore them
        // within 5%: 0.8 ± 0.04 and 1.5 ± 0.075.
        ctx.run(new ClearConcentrationsAction(ctx));
        ctx.run(new DelegatingAction(ctx, ConcentrationFittingTask.createQuick(ctx)));
        assertEquals(0.8, model().getConcentration(id("Citrate")).value(), 0.04);
        assertEquals(1.5, model().getConcentration(id("Creatinine")).value(), 0.075);
    }

    @Test
    void dialogFitWithARegionExcludedLeavesThatCompoundUnfitted() throws Exception
    {
        guess();
        Command fit = new DelegatingAction(ctx, ConcentrationFittingTask.create(ctx));
        ctx.execute(fit);
        Stage dialog = ProfilerTestContext.awaitStage(DIALOG);
        // The dialog's second text field holds the exclusion regions. The two ppm ranges are
        // appended after a comma, or stand alone when the field was empty.
        String excluded = ProfilerTestContext.find(dialog, javafx.scene.control.TextField.class).get(1).getText();
        ProfilerTestContext.type(dialog, 1, (excluded.isEmpty() ? "" : excluded + ",") + "1.2:1.4,4.0:4.2");
        ProfilerTestContext.press(ProfilerTestContext.button(dialog, "OK"));
        ctx.awaitRun(fit);
        ClusterModel m = model();
        // Lactate must stay unfitted at its guessed 1.0 exactly, while glucose is still fitted to
        // 3.0 within 5%.
        assertFalse(m.isFitted(lactate));
        assertEquals(1.0, m.getConcentration(lactate).value(), 1e-12);
        assertTrue(m.isFitted(id("Glucose")));
        assertEquals(3.0, m.getConcentration(id("Glucose")).value(), 0.15);
    }

    @Test
    void aCancelledFitChangesNothing() throws Exception
    {
        ClusterModel guessed = guess();
        Command fit = new DelegatingAction(ctx, ConcentrationFittingTask.create(ctx));
        ctx.execute(fit);
        ProfilerTestContext.press(ProfilerTestContext.button(ProfilerTestContext.awaitStage(DIALOG), "Cancel"));
        ctx.awaitRun(fit);
        // Cancel must leave the guessed model in place and release the session lock.
        assertEquals(guessed, model());
        assertFalse(fx(() -> ctx.getSession().isLocked()));
    }

    @Test
    void snapMovesADisplacedClusterBackAndUndoDisplacesItAgain() throws Exception
    {
        fx(() -> {
            ClusterModel m = new ClusterModel(ctx.getSession().getClusterModel());
            // Displaces lactate's first cluster by 0.008 and selects lactate, so the snap acts on
            // it alone.
            m.setPhase(new ClusterEntry(lactate, 0), ParameterValue.of(0.008, false));
            ctx.getSession().setClusterModel(m);
            ctx.getSession().restoreSelection(Set.of(lactate));
            return null;
        });
        ctx.run(new DelegatingAction(ctx, AutoSnapTask.create(ctx, false)));
        // The snap must bring the offset within 0.002 of zero, and undo must restore 0.008 within
        // 1e-9.
        await(() -> Math.abs(offset(lactate, 0)) < 0.002);
        ctx.undo();
        await(() -> Math.abs(offset(lactate, 0) - 0.008) < 1e-9);
        // the snap of one compound ended no operation it had not begun: a later operation still holds back its events
        int[] told = new int[1];
        fx(() -> {
            ctx.getSession().getClusterSet().addListener(new ProfilerListenerBase() {
                public void clustersChanged() { told[0]++; }
                public void selectionChanged() { }
                public void clusterChanged(ClusterId id, boolean singleClusterChange) { }
            });
            ctx.getSession().beginOperation("test");
            ctx.getSession().clustersChanged();
            return null;
        });
        // No event may arrive while the operation is open, and ending it must deliver exactly one
        // clustersChanged.
        assertEquals(0, fx(() -> told[0]));
        fx(() -> { ctx.getSession().endOperation("test"); return null; });
        assertEquals(1, fx(() -> told[0]));
    }

    @Test
    void autofitFitsTheSelectedPositionsAndConcentrations() throws Exception
    {
        fx(() -> {
            ClusterModel m = new ClusterModel(ctx.getSession().getClusterModel());
            // Displaces lactate's second cluster by -0.006 and sets its concentration to 1.0, half
            // the sample's 2.0.
            m.setPhase(new ClusterEntry(lactate, 1), ParameterValue.of(-0.006, false));
            m.setConcentration(lactate, Concentration.of(1.0));
            ctx.getSession().setClusterModel(m);
            ctx.getSession().restoreSelection(Set.of(lactate));
            return null;
        });
        ClusterModel before = model();
        ctx.run(new DelegatingAction(ctx, AutoFitFactory.create(ctx)));
        // The autofit must bring the offset within 0.002 of zero and the concentration within 0.1
        // of 2.0. Undo must then give back the earlier model exactly.
        assertEquals(0, offset(lactate, 1), 0.002);
        assertEquals(2.0, model().getConcentration(lactate).value(), 0.1);
        ctx.undo();
        assertEquals(before, model());
    }
}
