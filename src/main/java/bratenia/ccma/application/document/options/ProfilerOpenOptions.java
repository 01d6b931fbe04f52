package bratenia.ccma.application.document.options;

import java.util.Map;

/**
 * How the Profiler opens a file: the {@link OpenOptions} and whether it keeps the compound selection
 * ({@code preserve.comp.selection}) and the compound set ({@code preserve.compset}).
 */
public class ProfilerOpenOptions extends OpenOptions
{
    public ProfilerOpenOptions(Map<String,?> options)
    {
        super(options);
    }
}
