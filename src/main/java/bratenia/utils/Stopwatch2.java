package bratenia.utils;

/**
 * Measures the time since it was made.
 */
public final class Stopwatch2
{
    private final long start = System.nanoTime();

    public double elapsedSeconds()
    {
        return (System.nanoTime() - start) / 1e9;
    }
}
