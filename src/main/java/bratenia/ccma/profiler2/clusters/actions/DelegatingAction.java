/*
 * Wraps another Command. It queues a session lock under the delegate's class name before running
 * the delegate and queues the unlock afterwards, both through the window's runLater. It takes the
 * delegate's thread choice and undoability at construction. After the run it copies the delegate's
 * no-op, cancelled and menu-name state, and it hands undo to the delegate's own inverse.
 */
package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

/**
 * Runs another command with the session locked, so that no other task works on the profile meanwhile; where and how
 * the command runs, and its undo, are the command's own.
 */
public final class DelegatingAction extends Task
{
    private final BatchContext context;
    private final Command delegate;

    public DelegatingAction(BatchContext context, Command delegate)
    {
        // A command that is not a Task runs on the UI thread and is not undoable; a Task keeps its
        // own settings.
        super(!(delegate instanceof Task) || ((Task) delegate).isOnUiThread(), delegate instanceof Task && ((Task) delegate).isUndoable());
        this.context = context;
        this.delegate = delegate;
        if (delegate instanceof Task) {
            setUndoMenuName(((Task) delegate).getUndoMenuName());
            setRedoMenuName(((Task) delegate).getRedoMenuName());
        }
    }

    @Override
    public void run()
    {
        super.run();
        String owner = delegate.getClass().getName();
        // The lock and the unlock are both queued with runLater rather than done directly, and the
        // unlock sits in finally, so it is queued even when the delegate throws.
        context.runLater(() -> context.getSession().lock(owner));
        try {
            delegate.run();
        }
        finally {
            context.runLater(() -> context.getSession().unlock(owner));
        }
        if (delegate instanceof Task) {
            setNoOp(((Task) delegate).isNoOp());
            setCancelled(((Task) delegate).isCancelled());
            setUndoMenuName(((Task) delegate).getUndoMenuName());
            setRedoMenuName(((Task) delegate).getRedoMenuName());
        }
    }

    @Override
    public Command inverse()
    {
        return delegate.inverse();
    }
}
