package bratenia.utils.concurrent;

import bratenia.utils.fx.UiThread;

/**
 * A value computed on the FX thread for a caller on any thread.
 */
public abstract class Computation<T>
{
    protected abstract T compute();

    /** Computes the value on the FX thread and waits for it. */
    public T execute()
    {
        Object[] result = new Object[1];
        UiThread.runAndWait(() -> result[0] = compute());
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
