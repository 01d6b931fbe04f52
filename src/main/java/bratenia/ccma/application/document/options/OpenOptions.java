package bratenia.ccma.application.document.options;

import java.util.Map;

/**
 * How a document opens a file: the file ("opened.file") and what of the view it keeps ("preserve.zoom", ...).
 */
public class OpenOptions
{
    private final Map<String,Object> options;

    public OpenOptions(Map<String,Object> options)
    {
        this.options = Map.copyOf(options);
    }

    /** The option's value, or null. */
    public Object get(String key)
    {
        return options.get(key);
    }
}
