/*
 * Runs the program in a separate JVM for each start and checks what it prints and how it exits.
 * Each start runs MainRun, whose listener prints a line for every window when a tool opens, hides
 * the windows, and prints a line when the tool closes. The tests then look for those lines in the
 * merged output and check the exit code.
 */
package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/** Starts the program as a user does, one JVM per start, and sees the tool's window open and close. */
class MainTest
{
    private static Process start(String... args) throws IOException
    {
        // The child uses this runtime's java binary and class path, and gets the same preferences
        // file path, so it starts from the preferences the test run set up.
        List<String> command = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dccma.preferences=" + System.getProperty("ccma.preferences"), MainRun.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout means a stack trace from the child appears in the assertion
        // messages.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String run(Process p) throws Exception
    {
        // The timeout stops a child that never ends from hanging the test; its output is read only
        // once it has exited.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program did not end after its window closed");
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @CsvSource({ "profiler, PROFILER, Profiler", "processor, PROCESSOR, Processor", "licman, LICMAN, License Manager" })
    void eachToolOpensItsWindowAndEndsWhenItCloses(String argument, String tool, String title) throws Exception
    {
        Process p = start(argument);
        String out = run(p);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("opened " + tool + ": " + title) && out.contains("showing=true"), out);
        assertTrue(out.contains("closed " + tool + " running=false"), out);
    }

    @Test
    void eachToolTheArgumentsNameOpens() throws Exception
    {
        String out = run(start("profiler", "processor"));
        // The listener prints every open window each time a tool opens, so both windows are tagged
        // with the second tool.
        assertTrue(out.contains("opened PROCESSOR: Profiler showing=true") && out.contains("opened PROCESSOR: Processor showing=true"), out);
    }

    @Test
    void profilerIsTheDefaultAndAnUnknownToolIsRefused() throws Exception
    {
        Process p = start();
        String out = run(p);
        assertTrue(out.contains("opened PROFILER: Profiler"), out);

        // An unknown tool name must end the program with exit code 2 and print usage.
        p = start("libman");
        out = run(p);
        assertEquals(2, p.exitValue(), out);
        assertTrue(out.contains("usage"), out);
    }
}
