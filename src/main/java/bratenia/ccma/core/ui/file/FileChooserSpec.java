package bratenia.ccma.core.ui.file;

import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.utils.fx.UiThread;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * How a file chooser is shown: title, filters, the selected filter, the folder and file it starts with. The filter
 * constants are shared objects, so a selected filter can be compared with them by identity.
 */
public class FileChooserSpec
{
    /**
     * The description ends with the pattern in parentheses, so a type whose extension is "csv"
     * gives "... (*.csv)" and the pattern "*.csv". These are single shared objects, so a selected
     * filter can be matched against them with ==.
     */
    public static final ExtensionFilter CNX_FILTER = filter("CNX spectra", FileType.CNX);
    public static final ExtensionFilter LICENSE_FILTER = filter("License files", FileType.CNXLIC);
    public static final ExtensionFilter XLSX_FILTER = filter("Excel workbooks", FileType.XLSX);
    public static final ExtensionFilter CSV_FILTER = filter("Comma-separated values", FileType.CSV);
    public static final ExtensionFilter TSV_FILTER = filter("Tab-separated values", FileType.TSV);

    private final ChooserContext context;
    /**
     * Copied into a new FileChooser on each show, so changes made between shows apply to the next
     * dialog.
     */
    private final ObservableList<ExtensionFilter> filters = FXCollections.observableArrayList();
    private ExtensionFilter selectedFilter;
    private String title;
    private Path initialDirectory;
    private Path initialFile;

    private static ExtensionFilter filter(String description, FileType type)
    {
        return new ExtensionFilter(description + " (*." + type.getExtension() + ")", "*." + type.getExtension());
    }

    /** A chooser that starts in the context's folder and remembers the folder of the choice there. */
    public FileChooserSpec(ChooserContext context)
    {
        this.context = context;
    }

    public FileChooserSpec(Path initialDirectory)
    {
        // Without a context, the folder of a choice is not remembered for later shows.
        this.context = null;
        this.initialDirectory = initialDirectory;
    }

    /** A chooser shown over the window, starting in the chooser's default folder. */
    public FileChooserSpec(Window owner)
    {
        this((Path) null);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public ObservableList<ExtensionFilter> getFilters()
    {
        return filters;
    }

    public ExtensionFilter getSelectedFilter()
    {
        return selectedFilter;
    }

    public void setSelectedFilter(ExtensionFilter filter)
    {
        this.selectedFilter = filter;
    }

    /** The file the chooser proposes; a relative path keeps the folder the chooser starts in. */
    public void setInitialFile(Path file)
    {
        this.initialFile = file;
    }

    private FileChooser chooser()
    {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().setAll(filters);
        chooser.setSelectedExtensionFilter(selectedFilter);
        // A parent folder of the initial file takes precedence over the context's folder or the
        // given one. A bare file name has no parent, so the folder stays as it is.
        Path dir = context != null ? context.getDirectory() : initialDirectory;
        if (initialFile != null && initialFile.getParent() != null)
            dir = initialFile.getParent();
        // A folder that does not exist is not passed on, and the chooser then opens in its default
        // folder.
        if (dir != null && Files.isDirectory(dir))
            chooser.setInitialDirectory(dir.toFile());
        if (initialFile != null)
            chooser.setInitialFileName(initialFile.getFileName().toString());
        return chooser;
    }

    private Path chosen(FileChooser chooser, File file)
    {
        if (file == null)
            return null;
        // Keeps the filter the user ended on, so the next dialog built from this spec starts with
        // it.
        selectedFilter = chooser.getSelectedExtensionFilter();
        if (context != null)
            context.setDirectory(file.toPath().getParent());
        return file.toPath();
    }

    /** Asks for a file to open, on the FX thread; callable from any thread; null when the user cancels. */
    public Path showOpen(Window owner)
    {
        // One-element holder, because the lambda that runs on the FX thread cannot assign a local
        // variable.
        Path[] path = new Path[1];
        UiThread.runAndWait(() -> {
            FileChooser chooser = chooser();
            path[0] = chosen(chooser, chooser.showOpenDialog(owner));
        });
        return path[0];
    }

    /** Asks for files and folders' files to open; empty when the user cancels. */
    public List<Path> showOpenMultiple(Window owner)
    {
        FileChooser chooser = chooser();
        List<File> files = chooser.showOpenMultipleDialog(owner);
        if (files == null || files.isEmpty())
            return List.of();
        // Only the first file's folder is stored in the context, since all the files come from a
        // single dialog.
        chosen(chooser, files.get(0));
        return files.stream().map(File::toPath).toList();
    }

    /** Asks for the file to save to; null when the user cancels. */
    public Path showSave(Window owner)
    {
        FileChooser chooser = chooser();
        return chosen(chooser, chooser.showSaveDialog(owner));
    }
}
