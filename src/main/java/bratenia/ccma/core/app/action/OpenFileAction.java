package bratenia.ccma.core.app.action;

import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Opens a document: offers to save the unsaved changes of the current one, asks for the file, loads it and makes it
 * the window's document. Runs on the FX thread.
 */
public abstract class OpenFileAction extends Task
{
    /** The path of a document that has no file yet. */
    public static final Path NO_PATH = Paths.get("");

    private final ActionContext context;
    private final Object options;

    protected OpenFileAction(ActionContext context, Object options)
    {
        super(true, false);
        this.context = context;
        this.options = options;
    }

    protected ActionContext getContext()
    {
        return context;
    }

    protected Object getOptions()
    {
        return options;
    }

    @Override
    public void run()
    {
        super.run();
        openDialog();
        // Cancelling in the unsaved-changes dialog skips the file chooser.
        if (isCancelled())
            return;
        Path path = getInitialPath();
        // A null path means the chooser was cancelled.
        if (path == null) {
            setCancelled(true);
            return;
        }
        String delayText = getDelayDialogText();
        if (delayText != null)
            bratenia.utils.logging.Log.log(delayText + " " + path);
        // Only after a successful load does the document take the path and become clean, and then
        // the open command runs. On failure, the current document keeps its state.
        if (loadLicense(path) == Outcome.SUCCESS) {
            onPathSelected(path);
            context.execute(createOpenCommand());
        }
        else
            Alerts.show(context.getOwnerWindow(), "The file " + path + " cannot be read.", "Open", Alerts.ERROR, true);
    }

    /** When the current document has unsaved changes, asks whether to save them first; cancelling cancels the open. */
    protected void openDialog()
    {
        if (!context.getDocument().isDirty())
            return;
        ButtonType save = new ButtonType("Save"), discard = new ButtonType("Don't save");
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION, "The document has unsaved changes. Save them first?", save, discard, ButtonType.CANCEL);
        ask.initOwner(context.getOwnerWindow());
        ask.setHeaderText(null);
        Optional<ButtonType> answer = ask.showAndWait();
        // Closing the dialog without a button counts as Cancel. "Don't save" goes on and drops the
        // changes.
        if (answer.isEmpty() || answer.get() == ButtonType.CANCEL)
            setCancelled(true);
        else if (answer.get() == save) {
            context.execute(createSaveCommand());
            // The open is cancelled if the document is still dirty once the save command returns,
            // so the changes are not lost.
            if (context.getDocument().isDirty())
                setCancelled(true);
        }
    }

    /** The file to open, asked with the chooser; null when the user cancels. */
    protected Path getInitialPath()
    {
        return createChooser().showOpen(context.getOwnerWindow());
    }

    /** Makes the path the document's file: the document is saved and clean. */
    protected void onPathSelected(Path path)
    {
        // The document is marked as coming from a file, saved and clean, so opening it raises no
        // unsaved-changes prompt.
        ObservableModel document = context.getDocument();
        document.setOrigin(ObservableModel.Origin.FILE);
        document.setDocumentSelection(new FileSelection.Selection(path, true));
        document.setSaved(true);
        document.setDirty(false);
    }

    protected abstract FileChooserSpec createChooser();

    /** The command run once the document is loaded. */
    protected abstract Command createOpenCommand();

    /** The command that saves the current document. */
    protected abstract Command createSaveCommand();

    /** The text logged while the file loads, or null. */
    protected abstract String getDelayDialogText();

    /** Loads the file into the document. */
    protected abstract Outcome loadLicense(Path path);
}
