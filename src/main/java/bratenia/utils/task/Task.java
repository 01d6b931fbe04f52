package bratenia.utils.task;

import bratenia.utils.command.Command;

/**
 * A command with the flags its runner needs: where it runs, whether it can be undone, and whether it was cancelled or
 * changed nothing.
 */
public abstract class Task implements Command
{
    private final boolean onUiThread;
    private final boolean undoable;
    private final boolean undo;
    /**
     * Volatile, so a cancel set from another thread is seen by a task running in the background.
     */
    private volatile boolean cancelled;
    private boolean noOp;
    private String undoMenuName;
    private String redoMenuName;

    /**
     * @param onUiThread whether the task runs on the FX thread; otherwise it runs in the background
     * @param undoable whether a run of the task goes on the undo history
     */
    protected Task(boolean onUiThread, boolean undoable)
    {
        this(onUiThread, undoable, false);
    }

    /** @param undo a flag of the task's own: whether it undoes another one */
    protected Task(boolean onUiThread, boolean undoable, boolean undo)
    {
        this.onUiThread = onUiThread;
        this.undoable = undoable;
        this.undo = undo;
    }

    /** Starts a run: clears the outcome of an earlier run. Subclasses call it first. */
    @Override
    public void run()
    {
        // Clears the flags so a rerun such as a redo does not carry the last run's outcome. A
        // cancel set before the run starts is cleared too.
        cancelled = false;
        noOp = false;
    }

    public boolean isOnUiThread()
    {
        return onUiThread;
    }

    public boolean isUndoable()
    {
        return undoable;
    }

    public boolean isUndo()
    {
        return undo;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    /** Whether the last run changed nothing; such a run is not put on the undo history. */
    public boolean isNoOp()
    {
        return noOp;
    }

    public void setNoOp(boolean noOp)
    {
        this.noOp = noOp;
    }

    public String getUndoMenuName()
    {
        return undoMenuName;
    }

    public void setUndoMenuName(String name)
    {
        this.undoMenuName = name;
    }

    public String getRedoMenuName()
    {
        return redoMenuName;
    }

    public void setRedoMenuName(String name)
    {
        this.redoMenuName = name;
    }

    /** The undo command once the task has run; null by default. */
    @Override
    public Command inverse()
    {
        // Null means the run has no inverse to put on the history.
        return null;
    }
}
