/*
 * Walks each given file or folder with Files.walk and gathers every path the filter accepts into
 * one sorted set; an unreadable path is logged and skipped, and a cancel stops the scan between
 * paths or at the next match.
 */
package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.utils.files.ExtensionFileFilter;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Finds the files that the filter accepts among the given files and, recursively, in the given folders.
 */
public abstract class DelayedScanTask extends DelayedTask
{
    private final Path[] paths;
    private final ExtensionFileFilter filter;
    private final Set<Path> found = new TreeSet<>();

    protected DelayedScanTask(WizardStep step, Path[] paths, ExtensionFileFilter filter)
    {
        super(step);
        this.paths = paths.clone();
        this.filter = filter;
    }

    @Override
    protected void run()
    {
        for (Path path : paths) {
            if (isCancelled())
                return;
            try (Stream<Path> files = Files.walk(path)) {
                // takeWhile is asked only about accepted paths, so a cancel ends the walk at the
                // next match.
                files.filter(filter::accept).takeWhile(p -> !isCancelled()).forEach(found::add);
            }
            catch (IOException | java.io.UncheckedIOException e) {
                // The stream throws UncheckedIOException when a folder fails mid-walk.
                Log.log("cannot scan " + path + ": " + e);
            }
        }
    }

    /** The files found, sorted. */
    public Set<Path> getFoundFiles()
    {
        return found;
    }
}
