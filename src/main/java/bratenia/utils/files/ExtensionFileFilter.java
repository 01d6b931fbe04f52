package bratenia.utils.files;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Accepts the regular files whose name ends with an extension, in any case.
 */
public final class ExtensionFileFilter
{
    private final String suffix;

    /** @param extension the extension, without the dot */
    public ExtensionFileFilter(String extension)
    {
        this.suffix = "." + extension.toLowerCase();
    }

    public boolean accept(Path path)
    {
        return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase().endsWith(suffix);
    }
}
