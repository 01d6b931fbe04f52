package bratenia.ccma.application;

import bratenia.ccma.application.research.ArgsChecks;
import bratenia.ccma.application.tools.ProfileManager;

import javafx.application.Platform;

/**
 * Starts the suite: {@code Main [profiler|processor|licman]} opens the named tool, the Profiler by default.
 * The program ends when its last window closes.
 */
public final class Main
{
    private Main()
    {
    }

    public static void main(String[] args)
    {
        ArgsChecks.validate(args);
        ProcessingTool tool = ProcessingTool.fromArgument(args.length == 0 ? "profiler" : args[0]);
        if (tool == null || tool == ProcessingTool.LIBMAN) {
            System.err.println("usage: Main [profiler|processor|licman]");
            System.exit(2);
        }
        Platform.startup(() -> ProfileManager.getInstance().open(tool));
    }
}
