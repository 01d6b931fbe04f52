package bratenia.ccma.application.document.options;

import java.nio.file.Path;
import java.util.Map;

/**
 * How a document opens a file: the file (key {@code opened.file}) and what of the current view it keeps
 * ({@code preserve.zoom}, {@code preserve.overlays}).
 */
public class OpenOptions
{
    private final Map<String,?> options;

    public OpenOptions(Map<String,?> options)
    {
        this.options = Map.copyOf(options);
    }

    public Path getFile()
    {
        return (Path) options.get("opened.file");
    }

    /** Whether the option of the key is set. */
    public boolean isSet(String key)
    {
        return Boolean.TRUE.equals(options.get(key));
    }
}
