package bratenia.ccma.application;

import bratenia.ccma.application.research.ArgsChecks;
import bratenia.ccma.application.tools.ProfileManager;

import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;

/**
 * Starts the suite: {@code Main [profiler|processor|licman]...} opens each named tool, the Profiler by default.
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
        List<ProcessingTool> tools = Stream.of(args.length == 0 ? new String[] { "profiler" } : args).map(ProcessingTool::fromArgument).toList();
        if (tools.contains(null) || tools.contains(ProcessingTool.LIBMAN)) {
            System.err.println("usage: Main [profiler|processor|licman]...");
            System.exit(2);
        }
        Platform.startup(() -> tools.forEach(ProfileManager.getInstance()::open));
    }
}
