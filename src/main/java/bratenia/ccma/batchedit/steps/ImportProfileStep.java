/*
 * Lets the user pick a CNX file and loads the profile it holds into the shared BatchEditModel.
 * Choosing files stores them in the model, clears firstRun, and queues a scan task that keeps only
 * CNX files and a read task that extracts the cluster model and spectrum. The read task's result
 * lands in sourceProfile and sourceSpectrum, which refreshStatus copies into the model on every
 * watched model change or refresh. The step counts as complete only when CNX files were found and
 * the profile has profiled compounds.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.dialog.wizard.DelayedTask;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.DelayedScanTask;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.files.ExtensionFileFilter;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Wizard page that imports a profile from a CNX file.
 */
final class ImportProfileStep extends WizardStep
    {
    private final FileSelector fileChooser;
    /**
     * Stays true until the first file choice, and while true the status shows the "Choose a CNX
     * file" warning instead of an error.
     */
    private boolean firstRun = true;
    private ChangeListener2 fileListener;
    private Refreshable inputListener;
    /**
     * Set by the read task and copied into the model's ideal transforms by refreshStatus; null
     * means no usable profile.
     */
    private ClusterModel sourceProfile;
    private Spectrum sourceSpectrum;
    private BatchContext dialogOwner;

    public ImportProfileStep(BatchContext dialogOwner, Wizard wizard)
        {
        super("chooseFilesStep", wizard, "Import Profile");
        Preconditions.checkNotNull(dialogOwner);
        this.dialogOwner = dialogOwner;

        final String cnxFileTitle = "Select a CNX file to import a Profile from:";
        FileChooserSpec spec = new FileChooserSpec(dialogOwner.getChooserSettings());
        spec.setTitle(cnxFileTitle);
        spec.getFilters().add(FileChooserSpec.CNX_FILTER);
        fileChooser = new FileSelector(cnxFileTitle, spec, FileSelector.Mode.FILE_OPEN);

        // The chooser is built and the listeners bound before the first refreshStatus, which reads
        // the chooser's files and the model's chosen files; this first call shows the first-run
        // warning.
        buildFileChooser();
        bindListeners();
        refreshStatus();
        }

    /**
     * Cleans up when switching away from the wizard panel.
     */
    @Override
    protected void deactivate()
        {
        // Detaches the chooser handler, the model listener and the refreshable registered in
        // bindListeners.
        unbindListeners();
        }

    /**
     * Initializes the file chooser.
     */
    private void buildFileChooser()
        {
        VBox box = new VBox(Spacing.scale(2.0), fileChooser);
        box.setMaxWidth(Double.NEGATIVE_INFINITY);
        box.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(box);
        }

    /**
     * Binds listeners.
     */
    private void bindListeners()
        {
        final BatchEditModel model = (BatchEditModel) getWizard().getModel();

        fileChooser.setOnChoose(event ->
            {
            // Copied into an array because the model stores chosen files as Path[].
            Path[] files = fileChooser.getFiles().toArray(new Path[]
                {
                });
            model.setChosenFiles(files);
            firstRun = false;
            // The scan is queued ahead of the read; completeness needs both the found CNX files
            // and a read profile.
            getWizard().getTaskQueue().submit(new ImportProfileStep.ScanFilesTask(files));
            getWizard().getTaskQueue().submit(new ImportProfileStep.ReadProfileTask());
            });

        fileListener = observable -> refreshStatus();
        // Any change to these model properties re-runs refreshStatus, keeping the message and
        // completeness current.
        model.addListener(fileListener,
                BatchEditModel.Property.CHOSEN_FILES,
                BatchEditModel.Property.CNX_FILES,
                BatchEditModel.Property.IMPORT_PROFILE,
                BatchEditModel.Property.COMPOUND_SRC,
                BatchEditModel.Property.COMPOUNDS,
                BatchEditModel.Property.SOURCE_PROFILE
        );

        inputListener = new RefreshableAdapter()
        {
            @Override
            public void refresh()
            {
            refreshStatus();
            }
        };
        addRefreshable(inputListener);
        }

    /**
     * Unbinds listeners.
     */
    private void unbindListeners()
        {
        fileChooser.setOnChoose(null);
        ((BatchEditModel) getWizard().getModel()).removeListener(fileListener);
        removeRefreshable(inputListener);
        }

    /**
     * Updates status text.
     */
    private void refreshStatus()
        {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        boolean allowProfile = model.getChosenFiles().length > 0;
        // Example: one CNX file found but a profile with profiledCount() of 0 gives false, so the
        // step stays incomplete and shows the no-profiled-compounds error.
        boolean haveProfile = model.getCnxFiles().size() > 0 && sourceProfile != null && sourceProfile.profiledCount() != 0;
        List<Path> chosenFiles = Arrays.asList(model.getChosenFiles());

        //Keep chosen files on the display if just profile data changes
        if (fileChooser.getFiles().size() != chosenFiles.size() || !fileChooser.getFiles().containsAll(chosenFiles))
            {
            fileChooser.getFiles().clear();
            fileChooser.getFiles().addAll(chosenFiles);
            }

        fileChooser.setDisable(isBusy());
        // Each refresh pushes the step's current profile and spectrum into the model, clearing
        // both there when no profile is held.
        if (sourceProfile != null)
            {
            model.setIdealTransformsMp(sourceProfile);
            model.setIdealTransformsSpectrum(sourceSpectrum);
            }
        else
            {
            model.setIdealTransformsMp(null);
            model.setIdealTransformsSpectrum(null);
            }
        setComplete(haveProfile);

        // Message priority: none while a task runs, then the first-run warning, then the compound
        // count, then an error that depends on whether any files were chosen.
        if (isBusy())
            {
            // If disabled (read task executing)
            setMessage(null);
            }
        else if (firstRun)
            {
            setMessage("Choose a CNX file", ValidationPanel.MessageType.WARN);
            }
        else if (haveProfile)
            {
            setMessage(Messages.singular("Valid profile (" + model.getIdealTransformsMp().profiledCount() + " compounds)"), ValidationPanel.MessageType.OK);
            }
        else
            {
            setMessage(allowProfile ? "The selected source contains no profiled compounds" : Messages.batchEditWiz1NoFilesChosenMsg$, ValidationPanel.MessageType.ERR);
            }
        }

    /**
     * Task that scans for files.
     */
    private class ScanFilesTask extends DelayedScanTask
        {
        protected ScanFilesTask(Path[] sourceFiles)
            {
            // The extension filter keeps only paths with the CNX extension among those scanned
            // from the chosen sources.
            super(ImportProfileStep.this, sourceFiles, new ExtensionFileFilter(FileType.CNX.getExtension()));
            }

        @Override
        protected void onFinished()
            {
            BatchEditModel model = (BatchEditModel) getStep().getWizard().getModel();
            // On cancel the chosen and found files are both cleared; the resulting refresh then
            // reports that no files were chosen.
            if (!isCancelled())
                {
                model.setCnxFiles(getFoundFiles());
                }
            else
                {
                model.setChosenFiles(null);
                model.setCnxFiles(null);
                }
            }

        @Override
        protected String getDelayMessage()
            {
            return Messages.batchEditWiz1ScanningDelayMsg$;
            }
        }

    /**
     * Task that reads cnx File.
     */
    private class ReadProfileTask extends DelayedTask
        {
        /**
         * Defaults to the empty set, so a failed read or a file without a cluster model leaves the
         * compound source empty rather than null.
         */
        private ProfileGroup group = BatchEditModel.emptyMpSet;
        /**
         * Stay null unless the file checks out and holds a cluster model; onFinished copies them
         * as they stand.
         */
        private ClusterModel cluster;
        private Spectrum spectrum;

        private ReadProfileTask()
            {
            super(ImportProfileStep.this, ProgressDialog.DialogButton.NONE, false, false);
            }

        @Override
        protected void runInBackground()
            {
            Path file = fileChooser.getFile();
            Log.log("cnx file to import profile from is " + file.toString());
            // CnxReader.check validates the file first; any result other than SUCCESS is reported
            // against the owner window and the model's compounds are cleared.
            ReadResult result = CnxReader.check(file);

            if (result == ReadResult.SUCCESS)
                {
                CnxContents contents = CnxReader.read(file);
                ClusterModel cm = contents.getClusterModel();
                Spectrum spectrum = new Spectrum(contents.getSpectrumData());

                // A readable file with no cluster model leaves cluster, spectrum and group at
                // their defaults.
                if (cm != null)
                    {
                    this.spectrum = spectrum;
                    this.cluster = cm;
                    ((BatchEditModel) ImportProfileStep.this.getWizard().getModel()).setSourcePath(file);
                    sourceProfile = cm;
                    sourceSpectrum = spectrum;
                    group = BatchEditModel.createMpSet(cm.getCompounds());
                    }
                }
            else
                {
                ((BatchEditModel) ImportProfileStep.this.getWizard().getModel()).setCompounds(null);
                ReadResult.report(result, dialogOwner.getOwnerWindow());
                }
            }

        @Override
        protected void onFinished()
            {
            BatchEditModel model = (BatchEditModel) ImportProfileStep.this.getWizard().getModel();
            // the profile of this file only: none when it could not be read or holds no profile
            sourceProfile = cluster;
            sourceSpectrum = spectrum;
            // Model updates happen here, after the background work ends, and refreshStatus then
            // recomputes completeness from the new profile.
            model.setCompoundSource(group);
            model.setIdealTransformsMp(cluster);
            model.setIdealTransformsSpectrum(spectrum);
            refreshStatus();
            }

        @Override
        protected String getDelayMessage()
            {
            return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
            }
        }

    }
