package bratenia.ccma.application;

/**
 * The tools of the suite, each opened in a window of its own.
 */
public enum ProcessingTool
{
    PROFILER("profiler", "Profiler"),
    PROCESSOR("processor", "Processor"),
    LIBMAN("libman", "Library Manager"),
    LICMAN("licman", "License Manager");

    private final String argument;
    private final String displayName;

    ProcessingTool(String argument, String displayName)
    {
        this.argument = argument;
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /** The tool that the command-line argument names, or null. */
    public static ProcessingTool fromArgument(String argument)
    {
        for (ProcessingTool tool : values())
            if (tool.argument.equals(argument))
                return tool;
        return null;
    }
}
