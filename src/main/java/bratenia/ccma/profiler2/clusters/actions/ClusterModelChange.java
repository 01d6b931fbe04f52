package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * An undoable change of the profile of the selected compounds: the change runs on a copy of the profile, which then
 * replaces it; undo puts the previous profile back.
 */
public class ClusterModelChange extends Task
{
    private final BatchContext context;
    private final BiFunction<ClusterModel,Set<ClusterId>,ClusterModel> next;
    private ClusterModel previous;

    /** @param change what to do to (a copy of) the profile, given the selected compounds */
    public ClusterModelChange(BatchContext context, String undoName, String redoName, BiConsumer<ClusterModel,Set<ClusterId>> change)
    {
        this(context, undoName, redoName, (current, selected) -> {
            ClusterModel copy = new ClusterModel(current);
            change.accept(copy, selected);
            return copy;
        });
    }

    private ClusterModelChange(BatchContext context, String undoName, String redoName, BiFunction<ClusterModel,Set<ClusterId>,ClusterModel> next)
    {
        super(true, true);
        this.context = context;
        this.next = next;
        setUndoMenuName(undoName);
        setRedoMenuName(redoName);
    }

    @Override
    public void run()
    {
        super.run();
        ProfileSession session = context.getSession();
        ClusterModel current = session.getClusterModel();
        ClusterModel changed = current == null ? null : next.apply(current, session.getSelectedClusterIds());
        if (changed == null || changed.equals(current))
            setNoOp(true);
        else {
            previous = current;
            session.setClusterModel(changed);
            session.setModified(true);
        }
    }

    @Override
    public Command inverse()
    {
        ClusterModel back = previous;
        BiFunction<ClusterModel,Set<ClusterId>,ClusterModel> restore = (current, selected) -> new ClusterModel(back);
        return new ClusterModelChange(context, getUndoMenuName(), getRedoMenuName(), restore);
    }
}
