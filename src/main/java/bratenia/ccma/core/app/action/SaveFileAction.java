package bratenia.ccma.core.app.action;

import bratenia.ccma.application.context.AppContext;
import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.core.LicenseGate;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.utils.task.Task;

import java.nio.file.Path;

/**
 * Saves the document: to its file, or to a file the user chooses when it has none or for "save as". A document that
 * an editor reports invalid is not saved. Runs on the FX thread.
 */
public abstract class SaveFileAction extends Task
{
    private final ActionContext context;
    private final boolean saveAs;

    /** @param saveAs whether to ask for the file even when the document has one */
    protected SaveFileAction(ActionContext context, boolean saveAs)
    {
        super(true, false);
        this.context = context;
        this.saveAs = saveAs;
    }

    protected ActionContext getContext()
    {
        return context;
    }

    @Override
    public void run()
    {
        super.run();
        ObservableModel document = context.getDocument();
        if (getLicenseFeature() != null && !AppContext.current().isLicensed()) {
            LicenseGate.showRegistration(context.getOwnerWindow());
            setCancelled(true);
            return;
        }
        if (document.isInvalid()) {
            Alerts.show(context.getOwnerWindow(), "The document is incomplete or invalid; complete it before saving.", "Save", Alerts.WARNING, true);
            setCancelled(true);
            return;
        }
        FileSelection.Selection selection = document.getDocumentSelection();
        Path path = selection == null ? OpenFileAction.NO_PATH : selection.getPath();
        if (saveAs || selection == null || !selection.isUserChosen())
            path = createChooser(path).showSave(context.getOwnerWindow());
        if (path == null) {
            setCancelled(true);
            return;
        }
        String delayText = getDelayDialogText();
        if (delayText != null)
            bratenia.utils.logging.Log.log(delayText + " " + path);
        if (saveTo(path)) {
            document.setDocumentSelection(new FileSelection.Selection(path, true));
            document.setSaved(true);
            document.setDirty(false);
        }
        else
            Alerts.show(context.getOwnerWindow(), "The file " + path + " cannot be written.", "Save", Alerts.ERROR, true);
    }

    /** The chooser for the file to save to, proposing the given path. */
    protected abstract FileChooserSpec createChooser(Path path);

    protected abstract boolean saveTo(Path path);

    /** The text logged while the file is written, or null. */
    protected abstract String getDelayDialogText();

    /** The feature the application's licence needs for saving, or null when saving is free. */
    protected abstract LicenseFeature getLicenseFeature();
}
