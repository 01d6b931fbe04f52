package bratenia.ccma.export.license;

import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.core.ui.dialog.wizard.DelayedScanTask;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.export.AppContext;
import bratenia.ccma.export.Messages;
import bratenia.utils.files.ExtensionFileFilter;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Produces the step in the {@link ExportPage} responsible for letting the user choose the files containing the
 * license info and the target file to export into.
 */
final class ChooseFilesStep
extends WizardStep {

    /** Provides {@link ChooseFilesStep} with pointers to the host's infrastructure. */
    private final ChooserContext context;
    /** Provides a chooser for the import files to be scanned. */
    private final FileSelector licenseFilesChooser;
    /** Helps select the target file in which the extracted license files data is dumped out. */
    private final FileSelector targetFileChooser;
    /** Flag that helps suppress any validation message the 1st time the wizard page is invoked. */
    private boolean initial = true;
    /** Monitors changes to the chosen files, the license files and the target file of the {@link ExportModel}. */
    private ChangeListener2 chosenFilesListener;
    /** Updates this step's state whenever the wizard asks it to refresh. */
    private Refreshable refreshListener;


    /**
     * Creates an instance bound to the specified context.
     *
     * @param appContext The top-level infrastructure; cannot be {@code null}.
     * @param page The wizard that manages navigation.
     */
    ChooseFilesStep(final AppContext appContext, final ExportPage page) {
        // updateState casts the page's model to ExportModel, so the page passed here must carry
        // one.
        super("chooseFilesStep", page, "Choose the license files to export");
        Preconditions.checkNotNull(appContext);
        context = appContext.getChooserContext();

        // Setup the .cnxlic files chooser.
        FileChooserSpec config = new FileChooserSpec(context);
        config.setTitle("Batch Export License Files Info");
        config.getFilters().add(FileChooserSpec.LICENSE_FILTER);
        // Several files and folders may be picked; they become the chosen files, and license files
        // appear only after ScanFilesTask finishes.
        licenseFilesChooser = new FileSelector("Export License Information from these files and folders:", config,
                FileSelector.Mode.MULTI_OPEN);

        // Setup the target file chooser, defaulting to .xlsx.
        config = new FileChooserSpec(appContext.getChooserContext());
        config.setTitle(Messages.exportWizardTargetChooserTitle$);
        config.getFilters().addAll(FileChooserSpec.XLSX_FILTER, FileChooserSpec.CSV_FILTER,
                FileChooserSpec.TSV_FILTER);
        // Preselected, so a target picked without touching the filter goes through the XLSX branch
        // when it is chosen.
        config.setSelectedFilter(FileChooserSpec.XLSX_FILTER);
        targetFileChooser = new FileSelector(Messages.singular(
                Messages.exportWizardOutputFilefieldText$), config, FileSelector.Mode.FILE_SAVE);

        // Populate the panel.
        buildLayout();
        // Listeners are bound before the final updateState, so the step starts in step with the
        // model and then follows its changes.
        bindEvents();
        updateState();
    }


    @Override
    protected void dispose() {
        unbindEvents();
    }


    /**
     * Populates the layout for this step.
     */
    private void buildLayout() {
        final VBox chooserBox = new VBox(Spacing.scale(2.25), licenseFilesChooser, targetFileChooser);
        chooserBox.setAlignment(Pos.CENTER);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the box is capped at
        // its preferred size and stays centered instead of stretching.
        chooserBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(chooserBox);
        updateState();
    }


    /**
     * Centralizes the creation of event listeners to the choosers, model and parent step.
     */

    private void bindEvents() {
        // Captured once; every listener below writes to this same model instance.
        final ExportModel model = (ExportModel) getWizard().getModel();
        // Update model on files chooser change.
        licenseFilesChooser.setOnChoose(e -> {
            final Path[] chosenFiles = licenseFilesChooser.getFiles().toArray(new Path[] {});
            // updateState is not called here; it runs through the model listener on CHOSEN_FILES,
            // and again when the scan sets CNXLIC_FILES.
            model.setChosenFiles(chosenFiles);
            // Any user choice ends the initial state, which lets updateState show validation
            // messages.
            initial = false;

            // Setup a task that, once done scanning the chosen files, will end up populating model.
            getWizard().getTaskQueue().submit(new ScanFilesTask(chosenFiles));
        });

        // Update model on target file chooser change, giving the file the extension of the selected filter.
        targetFileChooser.setOnChoose(e -> {
            initial = false;
            Path targetFile = targetFileChooser.getFile();
            final FileChooser.ExtensionFilter filter = targetFileChooser.getConfig().getSelectedFilter();
            // Filters are matched by identity against the FileChooserSpec constants; any other
            // filter leaves the path as chosen.
            if (filter == FileChooserSpec.TSV_FILTER) {
                targetFile = PathUtils.withExtension(targetFile, FileType.TSV.getExtension(),
                        FileType.XLSX.getExtension(), FileType.CSV.getExtension());
            } else if (filter == FileChooserSpec.CSV_FILTER) {
                targetFile = PathUtils.withExtension(targetFile, FileType.CSV.getExtension(),
                        FileType.TSV.getExtension(), FileType.XLSX.getExtension());
            } else if (filter == FileChooserSpec.XLSX_FILTER) {
                targetFile = PathUtils.withExtension(targetFile, FileType.XLSX.getExtension(),
                        FileType.TSV.getExtension(), FileType.CSV.getExtension());
            }
            model.setTargetFile(targetFile);
            Log.debug("calling update");
            // Called directly because setTargetFile fires no event for an unchanged path, yet
            // clearing initial still has to bring up the message.
            updateState();
        });

        // Monitor changes from the model that warrant this step's attention.
        chosenFilesListener = v -> updateState();
        model.addListener(chosenFilesListener, ExportModel.ExportProperty.CHOSEN_FILES,
                ExportModel.ExportProperty.CNXLIC_FILES, ExportModel.ExportProperty.TARGET_FILE);
        refreshListener = new RefreshableAdapter() {

            @Override
            public void refresh() {
                updateState();
            }
        };
        addRefreshable(refreshListener);
    }


    /**
     * Removes the listeners installed by {@link #bindEvents()}.
     */
    private void unbindEvents() {
        licenseFilesChooser.setOnChoose(null);
        ((ExportModel) getWizard().getModel()).removeListener(chosenFilesListener);
        removeRefreshable(refreshListener);
    }


    /**
     * Updates this panel's UI based on the parent wizard's state and model.
     */
    private void updateState() {
        final ExportModel model = (ExportModel) getWizard().getModel();
        // A step whose folders have not yet yielded scanned license files is incomplete.
        final boolean hasLicenseFiles = model.getLicenseFiles().size() > 0;
        final Path targetFile = model.getTargetFile();
        final boolean hasTargetFile = targetFile != null;
        // With no target, writability stays true; the missing target alone makes the step invalid
        // and selects the message.
        boolean isWritable = true;
        if (hasTargetFile) {
            // An existing target must itself be writable; a new one needs a writable parent folder
            // to be created in.
            if (Files.exists(targetFile)) {
                isWritable = Files.isWritable(targetFile);
            } else {
                isWritable = Files.isWritable(targetFile.getParent());
            }
        }
        final boolean isValid = hasLicenseFiles && hasTargetFile && isWritable;

        // We are complete iff we have at least 1 license file, an output path, and we have access to the output file.
        setComplete(isValid);

        // Update fields with the values contained in the model.
        final List<Path> modelChosenFiles = Arrays.asList(model.getChosenFiles());
        // Order is ignored. The chooser is rewritten only when size or contents differ, so a
        // matching list is left untouched, and an emptied model list empties the chooser.
        if ((licenseFilesChooser.getFiles().size() != modelChosenFiles.size())
                || !licenseFilesChooser.getFiles().containsAll(modelChosenFiles)) {
            licenseFilesChooser.getFiles().clear();
            licenseFilesChooser.getFiles().addAll(modelChosenFiles);
        }

        // The source chooser is locked while isBusy() reports true, for example during a scan.
        licenseFilesChooser.setDisable(isBusy());
        setComplete(isValid);
        // Messages stay hidden while busy and until the user first chooses something; in those
        // cases any message is cleared.
        if (!isBusy() && !initial) {
            if (isValid) {
                final int nLicenseFiles = model.getLicenseFiles().size();
                String message;
                // One file uses the singular text; otherwise the plural text is formatted with the
                // count, for example 3 for three files.
                if (nLicenseFiles == 1) {
                    message = Messages.singular(Messages.exportWizardWillExportInfoText$);
                }
                else {
                    message = Messages.printf(Messages.plural(Messages.exportWizardWillExportInfoText$), nLicenseFiles);
                }
                setMessage(message, ValidationPanel.MessageType.OK);
            } else {
                String message = "";
                // Only the first failed check is reported: missing license files, then missing
                // target, then writability.
                if (!hasLicenseFiles) {
                    message = "Select at least one source with license files";
                } else if (!hasTargetFile) {
                    message = "Specify a target output file";
                } else if (!isWritable) {
                    message = "The target output file cannot be written";
                }
                setMessage(message, ValidationPanel.MessageType.ERR);
            }
        } else {
            setMessage((ValidationPanel.Message) null);
        }
    }


    /**
     * Scans the input files/folders for license files and stores them in the model.
     */
    private class ScanFilesTask
    extends DelayedScanTask {

        /**
         * Creates an instance that will scan the specified input files/folders.
         *
         * @param paths The paths to scan.
         */
        protected ScanFilesTask(final Path[] paths) {
            // Only files with the CNXLIC extension are counted as found.
            super(ChooseFilesStep.this, paths, new ExtensionFileFilter(FileType.CNXLIC.getExtension()));
        }


        @Override
        protected String getProgressMessage() {
            return Messages.exportWizardScanningDirsText$;
        }


        @Override
        protected void onFinished() {
            final ExportModel model = (ExportModel) getStep().getWizard().getModel();
            // A cancelled scan clears both the chosen and the license files, so updateState also
            // empties the chooser and the step stays incomplete.
            if (!isCancelled()) {
                // Store found license files in export model.
                model.setLicenseFiles(getFoundFiles());
            } else {
                // Clear chosen files in export model.
                model.setChosenFiles(null);
                model.setLicenseFiles(null);
            }
        }
    }
}
