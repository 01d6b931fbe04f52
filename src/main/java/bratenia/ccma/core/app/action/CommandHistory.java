package bratenia.ccma.core.app.action;

import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

/**
 * Runs a document window's commands and keeps their undo and redo history. A background task runs on a thread of its
 * own, anything else on the FX thread. A run of an undoable task that changed something goes on the undo history and
 * clears the redo history. After every run that does not fail, and every undo and redo, the listener is told of the
 * command run.
 */
public final class CommandHistory
{
    private final Deque<Command> undoHistory = new ArrayDeque<>();
    private final Deque<Command> redoHistory = new ArrayDeque<>();
    private final Consumer<Command> ran;

    public CommandHistory(Consumer<Command> ran)
    {
        this.ran = ran;
    }

    public void execute(Command command)
    {
        // A Task says whether it must stay on the FX thread. Any other Command always runs there.
        if (command instanceof Task && !((Task) command).isOnUiThread()) {
            Thread worker = new Thread(() -> {
                try {
                    command.run();
                }
                catch (RuntimeException e) {
                    Log.error("command failed", e);
                    return;
                }
                // History and listener are touched only on the FX thread.
                UiThread.run(() -> done(command));
            }, command.getClass().getSimpleName());
            // As a daemon thread, a running command does not keep the application from exiting.
            worker.setDaemon(true);
            worker.start();
        }
        else
            UiThread.run(() -> {
                command.run();
                done(command);
            });
    }

    private void done(Command command)
    {
        // Only an undoable Task that changed something and was not cancelled is recorded. A new
        // entry makes the redo history stale.
        if (command instanceof Task && ((Task) command).isUndoable() && !((Task) command).isNoOp() && !((Task) command).isCancelled()) {
            undoHistory.push(command);
            redoHistory.clear();
        }
        ran.accept(command);
    }

    /** Undoes the last command run: runs its inverse, which then can be redone. */
    public void undo()
    {
        move(undoHistory, redoHistory);
    }

    /** Redoes the last command undone. */
    public void redo()
    {
        move(redoHistory, undoHistory);
    }

    private void move(Deque<Command> from, Deque<Command> to)
    {
        Command last = from.poll();
        if (last != null) {
            // The inverse runs right here on the caller's thread, even for a background Task. The
            // inverse, not the original, goes on the other stack, so redo runs the inverse of the
            // inverse.
            Command inverse = last.inverse();
            inverse.run();
            to.push(inverse);
            ran.accept(inverse);
        }
    }

    /** Forgets the history: the window holds another document. */
    public void reset()
    {
        undoHistory.clear();
        redoHistory.clear();
    }

    /** The menu text of Undo (undo = true) or Redo, or null when there is nothing to undo or redo. */
    public String menuName(boolean undo)
    {
        // push and peek work at the same end, so this is the most recent entry.
        Command next = (undo ? undoHistory : redoHistory).peek();
        if (next == null)
            return null;
        String name = next instanceof Task ? (undo ? ((Task) next).getUndoMenuName() : ((Task) next).getRedoMenuName()) : null;
        return name != null ? name : undo ? "Undo" : "Redo";
    }
}
