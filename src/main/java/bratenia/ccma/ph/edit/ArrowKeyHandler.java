/*
 * Maps arrow keys onto edits of the selected clusters when the first selected cluster has a known
 * concentration. Vertical keys nudge that cluster's concentration, and horizontal keys shift all
 * selected clusters, each through the editor's execute method. When selectedPeaks yields an empty
 * set, the key is re-fired at the compound table on the UI thread instead, after selecting the
 * table's first row if none is selected. The up and right overrides only delegate to down and left
 * with the direction they receive, so the sign of the change comes from the caller.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.ccma.core.view.spectrum.input.KeyNudgeHandler;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.fx.UiThread;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

/**
 * An {@code ArrowKeyHandler} applies position or concentration nudging to the selected clusters upon arrow key presses, or
 * passes the key on to the compound table when no cluster is selected.
 */

public final class ArrowKeyHandler extends KeyNudgeHandler {
    final BatchContext editor;


    public ArrowKeyHandler (BatchContext editor, KeyCodeCombination extra) {
        super(editor, extra);
        this.editor = editor;
    }


    @Override
    protected void down (double direction) {
        Set<ClusterEntry> peaks = selectedPeaks();

        if (!peaks.isEmpty()) {
            ClusterEntry sample = Iterables.getFirst(peaks, null);
            // Only the first selected entry's cluster is nudged, even when several are selected;
            // the last argument is the negation of isFine().
            ConcentrationChecker command = ConcentrationChecker.nudge(editor, sample.getClusterId(), direction, !isFine());

            editor.execute(command);
        } else {
            fireKey(KeyCode.DOWN);
        }
    }


    @Override
    protected void left (double direction) {
        Set<ClusterEntry> peaks = selectedPeaks();

        if (!peaks.isEmpty()) {
            // The move is given as two points: x goes from 0 to direction, and y is NaN in both.
            final Point2D oldLocation = new Point2D(0.0, Double.NaN);
            final Point2D newLocation = new Point2D(direction, Double.NaN);
            ClusterMoveCommand move = ClusterMoveCommand.create(editor, peaks, oldLocation, newLocation, !isFine());

            editor.execute(move);
        } else {
            fireKey(KeyCode.LEFT);
        }
    }


    @Override
    protected void right (double direction) {
        // Checks the selection here so that an empty selection fires RIGHT rather than the LEFT
        // that left would fire.
        if (!selectedPeaks().isEmpty()) {
            left(direction);
        } else {
            fireKey(KeyCode.RIGHT);
        }
    }


    @Override
    protected void up (double direction) {
        // Same guard as in right, so an empty selection fires UP instead of DOWN.
        if (!selectedPeaks().isEmpty()) {
            down(direction);
        } else {
            fireKey(KeyCode.UP);
        }
    }


    private Set<ClusterEntry> selectedPeaks () {
        ProfileSession session = editor.getSession();
        ClusterModel model = session.getClusterModel();
        Set<ClusterEntry> selected = session.getSelectedClusterEntries();
        // The selection counts only when the first entry's cluster has a set concentration; an
        // empty selection or a null model also yields the empty set, which sends the key to the
        // table.
        ClusterId clusterId = selected.isEmpty() ? null : Iterables.getFirst(selected, null).getClusterId();
        boolean concentrationKnown = model != null && clusterId != null && !model.getConcentration(clusterId).isUnset();

        if (!concentrationKnown) {
            selected = Collections.emptySet();
        }

        return selected;
    }


    private void fireKey (final KeyCode code) {
        final CompoundTableView table = editor.getCompoundTable();
        if (table.getSelectionModel().isEmpty() && !table.getItems().isEmpty()) {
            // Select first row if no selection yet
            table.getSelectionModel().select(0);
        }
        // The event targets the compound table, so its own arrow navigation handles the key as if
        // it were pressed there.
        Runnable fire = () -> table.fireEvent(new KeyEvent(null, editor.getCompoundTable(), KeyEvent.KEY_PRESSED, null,
                null, code, false, false, false, false));

        UiThread.run(fire);
    }

}
