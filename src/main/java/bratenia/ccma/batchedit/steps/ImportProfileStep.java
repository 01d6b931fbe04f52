package bratenia.ccma.batchedit.steps;

import bratenia.ccma.common.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.common.ui.dialogs.wizard.ReadTask;
import bratenia.ccma.common.ui.dialogs.wizard.Refreshable;
import bratenia.ccma.common.ui.dialogs.wizard.RefreshableAdapter;
import bratenia.ccma.common.ui.dialogs.wizard.ScanTask;
import bratenia.ccma.common.ui.dialogs.wizard.Wizard;
import bratenia.ccma.common.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.ui.files.FileChooserBuilder;
import bratenia.ccma.common.ui.files.FileType;
import bratenia.ccma.common.ui.components.FileChooser;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.util.Spacing;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.common.model.events.ChangeListener2;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.files.Filter;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Wizard page that imports a profile from a CNX file.
 */
final class ImportProfileStep extends WizardStep
    {
    private final FileChooser fileChooser;
    private boolean firstRun = true;
    private ChangeListener2 fileListener;
    private Refreshable inputListener;
    private ClusterModel sourceProfile;
    private Spectrum profileSource;
    private BatchContext dialogOwner;

    public ImportProfileStep(BatchContext dialogOwner, Wizard wizard)
        {
        super("chooseFilesStep", wizard, "Import Profile");
        Preconditions.checkNotNull(dialogOwner);
        this.dialogOwner = dialogOwner;

        final String cnxFileTitle = "Select a CNX file to import a Profile from:";
        FileChooserBuilder builder = new FileChooserBuilder(dialogOwner.getFileSettings());
        builder.setTitle(cnxFileTitle);
        builder.getFilters().add(FileChooserBuilder.CNX_FILTER);
        fileChooser = new FileChooser(cnxFileTitle, builder, FileChooser.Mode.FILE_OPEN);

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
        unbindListeners();
        }

    /**
     * Initializes the file chooser.
     */
    private void buildFileChooser()
        {
        VBox box = new VBox(Spacing.units(2.0), fileChooser);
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
            Path[] files = fileChooser.getFiles().toArray(new Path[]
                {
                });
            model.setChosenFiles(files);
            firstRun = false;
            getWizard().getTaskQueue().submit(new ImportProfileStep.ScanFilesTask(files));
            getWizard().getTaskQueue().submit(new ImportProfileStep.ReadProfileStep());
            });

        fileListener = observable -> refreshStatus();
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
        boolean haveProfile = model.getCnxFiles().size() > 0 && sourceProfile != null && sourceProfile.profiledCount() != 0;
        List<Path> file2 = Arrays.asList(model.getChosenFiles());

        //Keep chosen files on the display if just profile data changes
        if (fileChooser.getFiles().size() != file2.size() || !fileChooser.getFiles().containsAll(file2))
            {
            fileChooser.getFiles().clear();
            fileChooser.getFiles().addAll(file2);
            }

        fileChooser.setDisable(isBusy());
        if (sourceProfile != null)
            {
            model.setIdealTransformsMp(sourceProfile);
            model.setIdealTransformsSpectrum(profileSource);
            }
        else
            {
            model.setIdealTransformsMp((ClusterModel) null);
            model.setIdealTransformsSpectrum((Spectrum) null);
            }
        setComplete(haveProfile);

        if (isBusy())
            {
            // If disabled (read task executing)
            setMessage((ValidationPanel.Message) null);
            }
        else if (firstRun)
            {
            showMessage("Choose a CNX file", ValidationPanel.MessageType.WARN);
            }
        else if (haveProfile)
            {
            showMessage(Messages.singular("Valid profile (" + model.getIdealTransformsMp().profiledCount() + " compounds)"), ValidationPanel.MessageType.OK);
            }
        else
            {
            showMessage(allowProfile ? "The selected source contains no profiled compounds" : Messages.batchEditWiz1NoFilesChosenMsg$, ValidationPanel.MessageType.ERR);
            }
        }

    /**
     * Task that scans for files.
     */
    private class ScanFilesTask extends ScanTask
        {
        protected ScanFilesTask(Path[] sourceFiles)
            {
            super(ImportProfileStep.this, sourceFiles, new Filter(FileType.CNX.getExtension()));
            }

        @Override
        protected void onFinished()
            {
            BatchEditModel model = (BatchEditModel) getStep().getWizard().getModel();
            if (!wasCancelled())
                {
                model.setCnxFiles(getFoundFiles());
                }
            else
                {
                model.setChosenFiles((Path[]) null);
                model.setCnxFiles((Set<Path>) null);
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
    private class ReadProfileStep extends ReadTask
        {
        private ProfileGroup group = BatchEditModel.emptyMpSet;
        private ClusterModel cluster;
        private Spectrum spectrum;

        private ReadProfileStep()
            {
            super(ImportProfileStep.this, ProgressDialog.DialogButton.NONE, false, false);
            }

        @Override
        protected void runInBackground()
            {
            Path X = fileChooser.getSelectedFile();
            Log.write("cnx file to import profile from is " + X.toString());
            ReadResult profileContents = CnxReader.check(X);

            if (profileContents == ReadResult.SUCCESS)
                {
                CnxContents contents = CnxReader.read(X);
                ClusterModel cm = contents.getClusterModel();
                Spectrum spectrum = new Spectrum(contents.getSpectrumData());

                if (cm != null)
                    {
                    this.spectrum = spectrum;
                    this.cluster = cm;
                    ((BatchEditModel) ImportProfileStep.this.getWizard().getModel()).setSourcePath(X);
                    sourceProfile = cm;
                    profileSource = spectrum;
                    group = BatchEditModel.createMpSet(cm.getCompounds());
                    }
                }
            else
                {
                ((BatchEditModel) ImportProfileStep.this.getWizard().getModel()).setCompounds((Collection) null);
                ReadResult.report(profileContents, dialogOwner.getWindow());
                }
            }

        @Override
        protected void onFinished()
            {
            BatchEditModel model = (BatchEditModel) ImportProfileStep.this.getWizard().getModel();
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
