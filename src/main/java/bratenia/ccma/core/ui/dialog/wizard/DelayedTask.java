package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog.DialogButton;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.Progress;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Work of a wizard step that runs in the background while the step shows its progress message; the step is busy
 * until the work is done.
 */
public abstract class DelayedTask
{
    private final WizardStep step;
    /**
     * Volatile because the wizard sets it from another thread than the one running the work, which
     * reads it.
     */
    private volatile boolean cancelled;

    protected DelayedTask(WizardStep step)
    {
        this.step = step;
    }

    public WizardStep getStep()
    {
        return step;
    }

    /** The work, run in the background: the background hooks in turn. */
    protected void run()
    {
        // runInBackground always runs before readProfiled.
        runInBackground();
        readProfiled();
    }

    /** Runs on the FX thread when the work is done or cancelled. */
    protected void onFinished()
    {
    }

    /** The message shown while the work runs. */
    protected String getProgressMessage()
    {
        return null;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    void cancel()
    {
        cancelled = true;
    }

    /** What an install reports to: its progress and its messages. */
    public static final class Monitor
    {
        public Progress getProgress()
        {
            return Progress.NONE;
        }

        public Consumer<String> getMessage()
        {
            return Log::info;
        }
    }

    private final Monitor monitor = new Monitor();

    /**
     * @param button the button the progress offers
     * @param indeterminate whether the progress has no fraction
     * @param cancellable whether the user may cancel the work
     */
    protected DelayedTask(WizardStep step, DialogButton button, boolean indeterminate, boolean cancellable)
    {
        this(step);
    }

    public Monitor getMonitor()
    {
        return monitor;
    }

    /** Background hook. */
    protected void runInBackground()
    {
    }

    /** Background hook. */
    protected void readProfiled()
    {
    }

    /** Done hook, on the FX thread. */
    protected void onDone()
    {
    }

    /** Done hook, on the FX thread. */
    protected void applySource()
    {
    }

    /** Done hook, on the FX thread. */
    protected void onExit()
    {
    }

    /** Message hook. */
    protected String getDelayMessage()
    {
        return null;
    }

    /** Message hook. */
    protected String progressMessage()
    {
        return null;
    }

    /** Message hook. */
    protected String getLoadingMessage()
    {
        return null;
    }

    /** Runs the done hooks in turn. */
    void finished()
    {
        // Done hooks run in this fixed order; the wizard skips them all once it has been
        // cancelled.
        onFinished();
        onDone();
        applySource();
        onExit();
    }

    /** The first message a hook gives, or null. */
    String message()
    {
        // The first non-null of the four hooks wins, in this order, so getProgressMessage is used
        // only when the others return null.
        return Stream.of(getDelayMessage(), progressMessage(), getLoadingMessage(), getProgressMessage()).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
