package bratenia.utils.files;

import java.nio.file.Path;

/**
 * How paths are named to the user.
 */
public final class PathNames
{
    private PathNames()
    {
    }

    /** The file's name, or the path when it has none. */
    public static String displayName(Path path)
    {
        return path.getFileName() != null ? path.getFileName().toString() : path.toString();
    }
}
