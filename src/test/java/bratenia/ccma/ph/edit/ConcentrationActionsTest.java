/*
 * Drives the concentration actions of the Profiler on a sample session held by
 * ProfilerTestContext, reading its cluster model on the FX thread through fx. Actions that open a
 * dialog are started with execute and answered by typing into the stage found by its title and
 * pressing its buttons. Actions that need no answer are started with run, and the model is read
 * after they finish. Two tests end with undo, which checks that the edit went into the session's
 * history. All windows are closed after each test.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.ProfilerTestContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.analysis.ConfIntervalAction;
import bratenia.ccma.profiler2.clusters.actions.analysis.MatchFactorAction;

import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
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
 * The concentration jobs of the Profiler through their actions and dialogs: scale, check maximum, nudge and move with
 * the arrow keys, match factors and confidence intervals.
 */
class ConcentrationActionsTest
{
    /**
     * A new context on the SAMPLE data for each test, since JUnit makes a new instance per test
     * method.
     */
    private final ProfilerTestContext ctx = new ProfilerTestContext(ProfilerTestContext.SAMPLE);
    private final ClusterId lactate = id("Lactate");
    private final ClusterId alanine = id("Alanine");

    @AfterEach
    void close()
    {
        // Closes every window the context opened, so a stage left by one test cannot be found by
        // title in the next.
        ProfilerTestContext.closeAll();
    }

    private double conc(ClusterId id)
    {
        // Reads the value of the cluster's concentration in the session's current model, on the FX
        // thread via fx.
        return fx(() -> ctx.getSession().getClusterModel().getConcentration(id).value());
    }

    @Test
    void scalingByTwoDoublesTheSelectedConcentrationsAndOneOrANegativeFactorIsRefused() throws Exception
    {
        fx(() -> {
            // Only lactate and alanine are selected, so creatinine must keep its 1.5.
            ctx.getSession().restoreSelection(Set.of(lactate, alanine));
            return null;
        });
        ConcScaleAction scale = new ConcScaleAction(ctx);
        ctx.execute(scale);
        // The action waits on a dialog, so the test finds the stage by its title and answers it.
        Stage dialog = ProfilerTestContext.awaitStage(Messages.adjustConcScaleDialogTitle$);
        Button ok = ProfilerTestContext.button(dialog, "OK");
        // A factor of 1 and a factor of -2 both keep OK disabled; only 2 enables it.
        ProfilerTestContext.type(dialog, 0, "1");
        assertTrue(ok.isDisable());
        ProfilerTestContext.type(dialog, 0, "-2");
        assertTrue(ok.isDisable());
        ProfilerTestContext.type(dialog, 0, "2");
        assertFalse(ok.isDisable());
        ProfilerTestContext.press(ok);
        // Lactate goes from 2.0 to 4.0 and alanine from 1.0 to 2.0; the wait lets the scaling land
        // before the reads.
        await(() -> Math.abs(conc(lactate) - 4.0) < 1e-9);
        assertEquals(2.0, conc(alanine), 1e-9);
        assertEquals(1.5, conc(id("Creatinine")), 1e-9);
        // The action must have ended before undo is asked for.
        ctx.awaitRun(scale);
        // Undo is retried up to 100 times, 100 ms apart, until lactate is back at 2.0.
        for (int i = 0; i < 100 && Math.abs(conc(lactate) - 2.0) > 1e-9; i++) {
            ctx.undo();
            Thread.sleep(100);
        }
        assertEquals(2.0, conc(lactate), 1e-9);
    }

    @Test
    void checkingTheMaximumCapsAChangedConcentration() throws Exception
    {
        fx(() -> {
            // A copy of the model gets lactate at 50 and is installed whole, giving the checker
            // one changed concentration.
            ClusterModel model = new ClusterModel(ctx.getSession().getClusterModel());
            model.setConcentration(lactate, Concentration.of(50));
            ctx.getSession().setClusterModel(model);
            return null;
        });
        // run lets the checker finish. Lactate's 50 must then be cut to between 1.5 and 2.5, and
        // alanine must not rise above 1.0.
        ctx.run(ConcentrationChecker.create(ctx));
        assertTrue(conc(lactate) < 2.5 && conc(lactate) > 1.5, "capped at " + conc(lactate));
        assertTrue(conc(alanine) <= 1.0 + 1e-9);
        // Undo brings back the 50, so the cap was recorded as an edit.
        ctx.undo();
        assertEquals(50, conc(lactate), 1e-9);
    }

    @Test
    void arrowKeysNudgeTheConcentrationAndMoveTheClusters() throws Exception
    {
        ArrowKeyHandler keys = new ArrowKeyHandler(ctx, new KeyCodeCombination(KeyCode.A, KeyCombination.SHIFT_DOWN));
        fx(() -> {
            keys.install(ctx.getCompoundTable());
            ctx.getSession().restoreSelection(Set.of(lactate));
            // Plain UP changes the concentration. The fifth argument of the second event sets
            // Shift, so Shift+LEFT moves the clusters instead.
            ctx.getCompoundTable().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.UP, false, false, false, false));
            ctx.getCompoundTable().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.LEFT, true, false, false, false));
            return null;
        });
        // The wait is on cluster 1's phase. Once it has moved, lactate must be at 2.2 (up from
        // 2.0) and cluster 0's phase at 0.001.
        await(() -> ctx.getSession().getClusterModel().getPhase(new ClusterEntry(lactate, 1)).value() != 0);
        assertEquals(2.2, conc(lactate), 1e-9);
        assertEquals(0.001, fx(() -> ctx.getSession().getClusterModel().getPhase(new ClusterEntry(lactate, 0)).value()), 1e-12);
    }

    @Test
    void matchFactorsAndConfidenceIntervalsGiveARowPerCompound() throws Exception
    {
        ctx.run(new MatchFactorAction(ctx));
        TableView<?> factors = ProfilerTestContext.find(ProfilerTestContext.awaitStage(Messages.calculateMatchFactors$), TableView.class).get(0);
        // One row per compound of the sample, six in all, each with a match factor above 90 in
        // column 2.
        assertEquals(6, factors.getItems().size());
        for (Object row : factors.getItems())
            assertTrue(Double.parseDouble(((String[]) row)[2]) > 90, String.join(" ", (String[]) row));
        ctx.run(new ConfIntervalAction(ctx));
        TableView<?> intervals = ProfilerTestContext.find(ProfilerTestContext.awaitStage(Messages.calculateConcConfInterval$), TableView.class).get(0);
        assertEquals(6, intervals.getItems().size());
        for (Object row : intervals.getItems()) {
            String[] r = (String[]) row;
            // Column 1 must lie strictly between column 2 below it and column 3 above it in every
            // row.
            assertTrue(Double.parseDouble(r[2]) < Double.parseDouble(r[1]) && Double.parseDouble(r[1]) < Double.parseDouble(r[3]), String.join(" ", r));
        }
    }
}
