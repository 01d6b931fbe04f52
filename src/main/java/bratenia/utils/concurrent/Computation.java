package bratenia.utils.concurrent;

import bratenia.utils.fx.UiThread;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A computation run on the FX thread while the caller waits for its result.
 */
public abstract class Computation<T>
{
    public abstract T compute();

    /** Runs {@link #compute()} on the FX thread and returns its result. */
    public T execute()
    {
        AtomicReference<T> result = new AtomicReference<>();
        UiThread.runAndWait(() -> result.set(compute()));
        return result.get();
    }
}
