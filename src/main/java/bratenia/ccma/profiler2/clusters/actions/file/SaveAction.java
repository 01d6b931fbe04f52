package bratenia.ccma.profiler2.clusters.actions.file;

import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.task.Task;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Saves the spectrum and its profile to a .cnx file: the one it came from, or one the user chooses (always for "save
 * as").
 */
public final class SaveAction extends Task
{
    private final BatchContext context;
    private final boolean saveAs;

    public SaveAction(BatchContext context, boolean saveAs)
    {
        super(true, false);
        this.context = context;
        this.saveAs = saveAs;
    }

    @Override
    public void run()
    {
        super.run();
        ProfileSession session = context.getSession();
        Path path = session.getFile();
        if (saveAs || path == null) {
            FileChooserSpec spec = new FileChooserSpec(context.getChooserSettings());
            spec.setTitle(saveAs ? "Save As" : "Save");
            spec.getFilters().add(FileChooserSpec.CNX_FILTER);
            spec.setSelectedFilter(FileChooserSpec.CNX_FILTER);
            spec.setInitialFile(path == null ? null : path.getFileName());
            path = spec.showSave(context.getOwnerWindow());
        }
        if (path == null || !saveTo(path))
            setCancelled(true);
    }

    /** Writes the document to the file; false (after telling the user) when it can't. */
    boolean saveTo(Path path)
    {
        ProfileSession session = context.getSession();
        try {
            CnxReader.write(path, new CnxContents(session.getSpectrum(), session.getClusterModel()));
        }
        catch (IOException e) {
            Alerts.show(context.getOwnerWindow(), "The file " + path + " cannot be written: " + e.getMessage(), "Save", Alerts.ERROR, true);
            return false;
        }
        session.setFile(path);
        session.setModified(false);
        context.getStatusBar().showMessage("Saved " + path);
        return true;
    }

    /**
     * When the document has unsaved changes, asks whether to save them; returns false when the user cancels (or the
     * save fails), true when the document may be replaced.
     */
    static boolean confirmDiscard(BatchContext context)
    {
        ProfileSession session = context.getSession();
        if (!session.hasData() || !session.isModified())
            return true;
        ButtonType save = new ButtonType("Save"), discard = new ButtonType("Don't save");
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION, "The spectrum has unsaved changes. Save them first?", save, discard, ButtonType.CANCEL);
        ask.initOwner(context.getOwnerWindow());
        ask.setHeaderText(null);
        Optional<ButtonType> answer = ask.showAndWait();
        if (answer.isEmpty() || answer.get() == ButtonType.CANCEL)
            return false;
        if (answer.get() == discard)
            return true;
        SaveAction action = new SaveAction(context, false);
        action.run();
        return !action.isCancelled();
    }
}
