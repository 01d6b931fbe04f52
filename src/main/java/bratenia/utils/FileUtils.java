package bratenia.utils;

/**
 * File and object helpers.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
