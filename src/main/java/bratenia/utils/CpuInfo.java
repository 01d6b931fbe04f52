/*
 * Reports how many processors the Java virtual machine may use, read anew at each call.
 */
package bratenia.utils;

/**
 * The machine's processors.
 */
public final class CpuInfo
{
    private CpuInfo()
    {
    }

    public static int getProcessorCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
