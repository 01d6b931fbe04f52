/*
 * Lets the user pick files through a chooser and shows the picks in a read-only field. Browse,
 * Folder and setChosen all end in chosen(), which replaces the list and then tells the onChoose
 * handler. The text field is bound to the list, so it follows every change. The Browse and Folder
 * handlers read the scene's window, so the control must be in a scene before they are pressed.
 */
package bratenia.ccma.core.ui.controls;

import bratenia.ccma.core.ui.file.FileChooserSpec;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * A labelled field that shows the chosen files and a button to choose them (in MULTI_OPEN mode also a button to add a
 * folder).
 */
public class FileSelector extends VBox
{
    public enum Mode
    {
        FILE_OPEN, MULTI_OPEN, FILE_SAVE
    }

    private final FileChooserSpec config;
    private final Mode mode;
    private final ObservableList<Path> files = FXCollections.observableArrayList();
    private EventHandler<? super ActionEvent> onChoose;

    public FileSelector(String label, FileChooserSpec config, Mode mode)
    {
        super(4);
        this.config = config;
        this.mode = mode;
        TextField shown = new TextField();
        shown.setEditable(false);
        shown.setPrefColumnCount(40);
        // Joins the paths with "; ", so a.txt and b.txt show as "a.txt; b.txt"; the binding
        // depends on files and recomputes on each change.
        shown.textProperty().bind(Bindings.createStringBinding(() -> String.join("; ", files.stream().map(Path::toString).toList()), files));
        Button browse = new Button(mode == Mode.FILE_SAVE ? "Save as…" : "Browse…");
        browse.setOnAction(e -> choose());
        HBox row = new HBox(4, shown, browse);
        HBox.setHgrow(shown, Priority.ALWAYS);
        if (mode == Mode.MULTI_OPEN) {
            Button folder = new Button("Folder…");
            folder.setOnAction(e -> {
                File dir = new DirectoryChooser().showDialog(getScene().getWindow());
                // A null folder means nothing was picked; otherwise the folder is appended to the
                // current picks, because chosen() replaces the whole list.
                if (dir != null)
                    chosen(java.util.stream.Stream.concat(files.stream(), java.util.stream.Stream.of(dir.toPath())).toList());
            });
            row.getChildren().add(folder);
        }
        getChildren().addAll(new Label(label), row);
    }

    private void choose()
    {
        switch (mode) {
            // listOf turns a null path into an empty list, which chosen() then ignores.
            case FILE_OPEN -> chosen(listOf(config.showOpen(getScene().getWindow())));
            case MULTI_OPEN -> chosen(config.showOpenMultiple(getScene().getWindow()));
            case FILE_SAVE -> chosen(listOf(config.showSave(getScene().getWindow())));
        }
    }

    private static List<Path> listOf(Path path)
    {
        return path == null ? List.of() : List.of(path);
    }

    private void chosen(List<Path> paths)
    {
        // An empty choice keeps the previous files and fires no event, so a choice with nothing
        // picked leaves the field as it was.
        if (paths.isEmpty())
            return;
        files.setAll(paths);
        if (onChoose != null)
            onChoose.handle(new ActionEvent(this, this));
    }

    /** Told when the user has chosen; null for nobody. */
    public void setOnChoose(EventHandler<? super ActionEvent> handler)
    {
        this.onChoose = handler;
    }

    public ObservableList<Path> getFiles()
    {
        return files;
    }

    /** The first chosen file, or null. */
    public Path getFile()
    {
        // In FILE_OPEN and FILE_SAVE mode this is the only file, since those modes set at most one
        // path.
        return files.isEmpty() ? null : files.get(0);
    }

    public FileChooserSpec getConfig()
    {
        return config;
    }

    /** Takes the paths as the user's choice, as the chooser does: for paths dropped on the field or given by the program. */
    public void setChosen(List<Path> paths)
    {
        // The same rules as a chooser's pick hold here, so an empty list changes nothing.
        chosen(paths);
    }
}
