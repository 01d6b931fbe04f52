package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.batch.Messages;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.ui.dialog.wizard.DelayedScanTask;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.utils.files.ExtensionFileFilter;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.layout.Region;

/**
 * The files step of the batch processing wizard: the CNX files, or folders of them, to process.
 */
final class FilesStep extends BaselineWizardStep
{
    static final String ID = "filesStep";

    private final FileSelector selector;

    FilesStep(WizardContext wizard)
    {
        super(ID, wizard, Messages.batchProcessWizFilesSummary$);
        FileChooserSpec spec = new FileChooserSpec((Path) null);
        spec.setTitle(Messages.batchProcessWizFilesChooserTitle$);
        spec.getFilters().add(FileChooserSpec.CNX_FILTER);
        selector = new FileSelector(Messages.batchProcessWizFilesChooserTitle$, spec, FileSelector.Mode.MULTI_OPEN);
        selector.setOnChoose(event -> choose(selector.getFiles()));
        selector.setMaxWidth(Region.USE_PREF_SIZE);
        getChildren().add(selector);
        applySettings();
    }

    /** Takes the files and folders chosen, as the chooser gives them, and looks for the CNX files among them. */
    void choose(List<Path> paths)
    {
        getWizard().getTaskQueue().submit(new DelayedScanTask(this, paths.toArray(new Path[0]), new ExtensionFileFilter(FileType.CNX.getExtension()))
        {
            @Override
            protected String getDelayMessage()
            {
                return Messages.batchProcessWizScanningMsg$;
            }

            @Override
            protected void onDone()
            {
                ((BaselineModel) getWizard().getModel()).setFiles(isCancelled() ? null : getFoundFiles());
            }
        });
    }

    /** Sets the completion and the message from the files chosen. */
    @Override
    protected void applySettings()
    {
        super.applySettings();
        int count = ((BaselineModel) getWizard().getModel()).getFiles().size();
        if (count == 0)
            setMessage(Messages.batchProcessWizNoFilesMsg$, MessageType.INFO);
        else
            setMessage(Messages.printf(Messages.pluralize(Messages.batchProcessWizFilesMsg$, count > 1), count), MessageType.OK);
    }
}
