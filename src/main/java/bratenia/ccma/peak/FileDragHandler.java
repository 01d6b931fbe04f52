package bratenia.ccma.peak;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

/**
 * Takes files dragged onto a node: accepts a drag that holds a file of the extension, and hands the dropped files on.
 */
public abstract class FileDragHandler implements EventHandler<DragEvent>
{
    private final boolean searchFolders;
    private final String extension;

    /** @param searchFolders whether a dropped folder gives the files of the extension in it */
    protected FileDragHandler(boolean searchFolders, String extension)
    {
        this.searchFolders = searchFolders;
        this.extension = "." + extension;
    }

    @Override
    public void handle(DragEvent event)
    {
        if (!event.getDragboard().hasFiles())
            return;
        List<Path> files = event.getDragboard().getFiles().stream().map(File::toPath).toList();
        if (event.getEventType() == DragEvent.DRAG_OVER && files.stream().anyMatch(f -> searchFolders || f.toString().endsWith(extension)))
            event.acceptTransferModes(TransferMode.COPY);
        else if (event.getEventType() == DragEvent.DRAG_DROPPED) {
            drop(files);
            event.setDropCompleted(true);
        }
        event.consume();
    }

    /** Takes the files dropped, with the files of the extension in the dropped folders if it searches them. */
    public void drop(List<Path> files)
    {
        List<Path> found = new ArrayList<>();
        for (Path f : files)
            if (searchFolders && Files.isDirectory(f))
                try (Stream<Path> walk = Files.walk(f)) {
                    walk.filter(p -> p.toString().endsWith(extension)).forEach(found::add);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            else
                found.add(f);
        onFiles(found);
    }

    protected abstract void onFiles(List<Path> files);
}
