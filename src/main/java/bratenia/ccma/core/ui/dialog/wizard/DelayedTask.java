package bratenia.ccma.core.ui.dialog.wizard;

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

    /** The work, run in the background. */
    protected abstract void run();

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
}
