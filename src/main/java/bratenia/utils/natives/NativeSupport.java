package bratenia.utils.natives;

/**
 * Tells whether the native fast-math library loads on this machine. None ships with the program, so the Java paths run.
 */
public final class NativeSupport
{
    private static final boolean available = load();

    private NativeSupport()
    {
    }

    private static boolean load()
    {
        try {
            System.loadLibrary("jnifastmath");
            return true;
        }
        catch (UnsatisfiedLinkError | SecurityException e) {
            return false;
        }
    }

    public static boolean isAvailable()
    {
        return available;
    }
}
