package bratenia.utils.threads;

import bratenia.utils.fx.UiThread;

/**
 * A deferred run on the FX thread: however often it is scheduled before it runs, it runs once.
 */
public class Callback
{
    private boolean pending;

    public final synchronized void schedule()
    {
        if (pending)
            return;
        pending = true;
        UiThread.runLater(() -> {
            synchronized (this) {
                pending = false;
            }
            execute();
            perform();
        });
    }

    /** The work, run on the FX thread. */
    public void execute()
    {
    }

    /** More work, run on the FX thread after {@link #execute()}. */
    public void perform()
    {
    }
}
