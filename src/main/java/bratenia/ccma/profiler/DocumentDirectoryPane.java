/*
 * Shows a checkbox that turns the standard document folder on or off, and a read-only field with a
 * Browse button that picks the folder. Both choices live in two properties that the owner reads
 * and binds. dispose removes the bindings that tie the checkbox and the field to those properties.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.core.ui.layout.Spacing;

import java.io.File;
import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The choice of a standard folder that documents are opened from and saved to.
 */
final class DocumentDirectoryPane extends VBox
{
    private final BooleanProperty useStandard = new SimpleBooleanProperty();
    private final ObjectProperty<Path> directory = new SimpleObjectProperty<>();
    private final CheckBox useBox = new CheckBox("Open and save documents in this folder:");
    private final TextField shown = new TextField();

    DocumentDirectoryPane()
    {
        super(Spacing.scale(0.5));
        useBox.selectedProperty().bindBidirectional(useStandard);
        shown.setEditable(false);
        shown.textProperty().bind(directory.asString());
        Button browse = new Button("Browse…");
        // Browsing is possible only while the standard folder is in use.
        browse.disableProperty().bind(useStandard.not());
        browse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            // Only an existing folder is offered as the chooser's start.
            if (directory.get() != null && directory.get().toFile().isDirectory())
                chooser.setInitialDirectory(directory.get().toFile());
            File chosen = chooser.showDialog(getScene().getWindow());
            // Cancelling the chooser leaves the folder unchanged.
            if (chosen != null)
                directory.set(chosen.toPath());
        });
        HBox row = new HBox(Spacing.scale(0.5), shown, browse);
        HBox.setHgrow(shown, Priority.ALWAYS);
        getChildren().addAll(useBox, row);
    }

    BooleanProperty useStandardProperty()
    {
        return useStandard;
    }

    ObjectProperty<Path> directoryProperty()
    {
        return directory;
    }

    /**
     * Call when the pane is discarded, so the properties no longer hold the checkbox and the field
     * through their bindings.
     */
    void dispose()
    {
        useBox.selectedProperty().unbindBidirectional(useStandard);
        shown.textProperty().unbind();
    }
}
