package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;

/**
 * Work of a wizard step that runs in the background while the step shows its progress message; the step is busy
 * until the work is done.
 */
public abstract class DelayedTask
{
    private final WizardStep step;
    private volatile boolean cancelled;

    protected DelayedTask(WizardStep step)
    {
        this.step = step;
    }

    public WizardStep getStep()
    {
        return step;
    }

    /** The work, run in the background: by default the hooks {@link #runInBackground()} and {@link #removeCompounds()}. */
    protected void run()
    {
        runInBackground();
        removeCompounds();
    }

    /** Runs on the FX thread when the work is done or cancelled: by default the hook {@link #onExit()}. */
    protected void onFinished()
    {
        onExit();
    }

    /** The message shown while the work runs: by default that of {@link #getDelayMessage()}. */
    protected String getProgressMessage()
    {
        return getDelayMessage();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    void cancel()
    {
        cancelled = true;
    }

    /**
     * A task with the wizard's progress options.
     * @param button the button of the progress shown (the step shows the message; a cancel comes from the wizard)
     */
    protected DelayedTask(WizardStep step, ProgressDialog.DialogButton button, boolean indeterminate, boolean modal)
    {
        this(step);
    }

    /** A hook of {@link #run()}: background work. */
    protected void runInBackground()
    {
    }

    /** A hook of {@link #run()}: background work. */
    protected void removeCompounds()
    {
    }

    /** A hook of {@link #onFinished()}: runs on the FX thread when the work is done or cancelled. */
    protected void onExit()
    {
    }

    /** A hook of {@link #getProgressMessage()}: the message shown while the work runs, or null. */
    protected String getDelayMessage()
    {
        return null;
    }
}
