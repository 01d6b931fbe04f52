package bratenia.ccma.application.prefs.action;

import java.util.Map;

/**
 * Named options of a file action.
 */
public class ActionOptions
{
    private final Map<String,?> options;

    public ActionOptions(Map<String,?> options)
    {
        this.options = Map.copyOf(options);
    }

    /** Whether the action makes a new license instead of opening a file. */
    public boolean isNewLicense()
    {
        return Boolean.TRUE.equals(options.get("new.license"));
    }
}
