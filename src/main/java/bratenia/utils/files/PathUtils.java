package bratenia.utils.files;

import bratenia.utils.text.TextUtils;

import java.nio.file.Path;

/**
 * Path helpers.
 */
public final class PathUtils
{
    private PathUtils()
    {
    }

    /** The path with the extension: one of the other extensions is replaced by it, and it is added where missing. */
    public static Path withExtension(Path path, String extension, String... otherExtensions)
    {
        String name = path.getFileName().toString();
        for (String other : otherExtensions)
            if (name.endsWith("." + other))
                name = TextUtils.withExtension(name, extension, other);
        return path.resolveSibling(TextUtils.withExtension(name, extension, null));
    }

    /** The parent directory, or null for a path without one. */
    public static Path getParent(Path path)
    {
        return path.toAbsolutePath().getParent();
    }
}
