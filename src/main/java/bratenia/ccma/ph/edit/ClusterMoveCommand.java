package bratenia.ccma.ph.edit;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.Compound.TransformWindow;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Moves clusters along the ppm axis by the horizontal distance between two points, in nudge steps of 0.01 ppm (0.001
 * ppm when fine); with the session enforcing the transform windows a cluster stays inside its window. Undoable.
 */
public final class ClusterMoveCommand extends ClusterModelChange
{
    private ClusterMoveCommand(BatchContext context, Set<ClusterEntry> entries, double ppm)
    {
        super(context, Messages.undoClusterMoveName$, Messages.redoClusterMoveName$, (model, selected) -> {
            ProfileSession session = context.getSession();
            for (ClusterEntry e : entries) {
                Compound c = session.getClusterSet().getCompound(e.getClusterId());
                if (c == null)
                    continue;
                double at = c.getClusterPosition(e.getIndex()), to = at + ppm;
                TransformWindow w = c.getTransformWindow(e.getIndex());
                if (session.enforceTransformWindowsProperty().get())
                    to = Math.max(w.low(), Math.min(w.high(), to));
                model.setPhase(e, ParameterValue.of(model.getPhase(e).value() + to - at, model.getPhase(e).fixed()));
            }
        });
    }

    /** @param coarse whether a step is 0.01 ppm rather than 0.001 ppm */
    public static ClusterMoveCommand create(BatchContext context, Set<ClusterEntry> entries, Point2D from, Point2D to, boolean coarse)
    {
        return new ClusterMoveCommand(context, Set.copyOf(entries), (to.getX() - from.getX()) * (coarse ? 0.01 : 0.001));
    }
}
