package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.gui.dialogs.progress.ProgressDialog.DialogButton;
import bratenia.ccma.core.gui.dialogs.wizard.ProgressTask;
import bratenia.ccma.core.gui.dialogs.wizard.Refreshable;
import bratenia.ccma.core.gui.dialogs.wizard.RefreshableAdapter;
import bratenia.ccma.core.gui.dialogs.wizard.ScanTask;
import bratenia.ccma.core.gui.dialogs.wizard.Wizard;
import bratenia.ccma.core.gui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.gui.files.FileChooserOptions;
import bratenia.ccma.core.gui.files.FileKind;
import bratenia.ccma.core.gui.controls.FileChooser;
import bratenia.ccma.core.gui.controls.FileChooser.Mode;
import bratenia.ccma.core.gui.controls.messages.Message;
import bratenia.ccma.core.gui.controls.messages.MessageType;
import bratenia.ccma.core.gui.layout.Spacing;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.files.PathFilter;
import bratenia.utils.files.PathNames;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * First step of the BatchEdit wizard, allows selection of source profiled CNX and targets to be edited.
 */
final class ChooseFilesStep extends WizardStep
{
	private final FileChooser profileChooser; 
    private final FileChooser targetsChooser; 
    private final BatchContext wizard;

    private boolean firstRun = true;

	
    private ChangeListener2 chosenFilesListener;
    private Refreshable filesChangedListener;

    public ChooseFilesStep(final BatchContext wizard, final Wizard parent)
    {
    	super("chooseFilesStep", parent, // NON-NLS
                "Files Selection");
        
        Preconditions.checkNotNull(wizard);
        this.wizard = wizard;
        final String chooserTitle = Messages.batchEditWiz1SourceChooserTitleText$;
        final FileChooserOptions options = new FileChooserOptions(wizard.getChooserSettings());
        options.setTitle(chooserTitle);
        options.getFilters().add(FileChooserOptions.CNX_FILTER);
        this.profileChooser = new FileChooser("Select a profiled spectrum to import a Profile from",
                                               options, Mode.FILE_OPEN);
        this.targetsChooser = new FileChooser("Select the target spectra to export to",
                                               options, Mode.MULTI_OPEN);

        buildLayout();
        bindListeners();
        updateState();
    }

    @Override
    protected void onExit()
    {
        unbindListeners();
    }

    //--PRIVATE METHODS------------------------------------------------------------------------------------------------

    private void buildLayout()
    {
        final VBox box = new VBox(Spacing.of(2.25), this.profileChooser, this.targetsChooser);
        box.setAlignment(Pos.CENTER);
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        this.getChildren().addAll(box);
    }

    private void bindListeners()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();

        this.targetsChooser.setOnAction(event ->
        {
            final Path[] paths = this.targetsChooser.getItems().toArray(new Path[0]);
            model.setChosenFiles(paths);
            // Begin task to scan files immediately upon selection
            this.firstRun = false;
            this.getModel().getWizard().execute(new ScanFilesTask(paths));
        });

        this.profileChooser.setOnAction(event ->
        {
            		model.setSourcePath(this.profileChooser.getPath());
                    this.getModel().getWizard().execute(new ReadProfileTask());
                    this.firstRun = false;
        });

        this.chosenFilesListener = changed -> updateState();

        model.addListener(this.chosenFilesListener,
               BatchEditModel.Property.CHOSEN_FILES, BatchEditModel.Property.CNX_FILES,
               BatchEditModel.Property.SOURCE_PROFILE );
        this.filesChangedListener = new RefreshableAdapter()
        {
            @Override
            public void refresh() { updateState(); }
        };
        this.addRefreshable(this.filesChangedListener);
    }

    private void unbindListeners()
    {
        this.targetsChooser.setOnAction(null);
        this.profileChooser.setOnAction(null);
        ((BatchEditModel) this.getModel().getData()).removeListener(this.chosenFilesListener);
        this.removeRefreshable(this.filesChangedListener);
    }

    private void updateState()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();

        final boolean someFilesChosen = model.getChosenFiles().length > 0;
        final boolean someProfileChosen = this.profileChooser.getPath() != null;

        final boolean ready = model.getCnxFiles().size() > 0 
        		&& someProfileChosen 
        		&& model.getCompoundSource().getProfile().size() > 0;

        final List<Path> actualItems = Arrays.asList(model.getChosenFiles());

        // Keep the chooser's list in sync with the model
        if ((this.targetsChooser.getItems().size() != actualItems.size())
                || (!this.targetsChooser.getItems().containsAll(actualItems)))
        {
            this.targetsChooser.getItems().clear();
            this.targetsChooser.getItems().addAll(actualItems);
        }

        this.targetsChooser.setDisable(this.isLocked());
        this.setValid(ready);

        if (!this.isLocked() && !this.firstRun)
        {
            if (model.getCompoundSource().getProfile().size() == 0)
            {
                 final String msg;
                 if (this.profileChooser.getPath() == null)
                 {
                     msg = Messages.batchEditWiz3chooseProfiledCNXMsg$;
                     this.setMessage(msg, MessageType.INFO);
                 }
                 else
                 {
                     final String path = PathNames.displayName(this.profileChooser.getPath());
                     this.setMessage(path + " contains no profiled compounds", MessageType.ERR);
                 }
            }
            else if (ready)
            {
                final int count= model.getCnxFiles().size();
                final String msg = (count == 1)
                    ? Messages.singular(Messages.batchEditWiz1SomeCNXChosenMsg$)
                    : Messages.printf(Messages.plural(Messages.batchEditWiz1SomeCNXChosenMsg$), count);
                this.setMessage(msg, MessageType.OK);
            }
            else
            {
                String msg = "Select a profiled spectrum to import from";
                if (!someFilesChosen)
                {
                    msg = "Please choose one or more target files.";
                }
                this.setMessage(msg, MessageType.ERR);
            }
        }
        else
        {
            this.setMessage((Message) null);
        }
    }

    //--INNER CLASSES--------------------------------------------------------------------------------------------------

    private class ScanFilesTask extends ScanTask
    {
        protected ScanFilesTask(final Path[] paths)
        {
            super(ChooseFilesStep.this, paths, new PathFilter(FileKind.CNX.filter()));
        }

        @Override
        protected String progressMessage()
        {
            return Messages.batchEditWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onDone()
        {
            final BatchEditModel model = (BatchEditModel) this.getStep().getModel().getData();
            if (!this.hasFailed())
            {
                model.setCnxFiles(this.getScannedFiles());
            }
            else
            {
                // Reset data so that no files are chosen
                model.setChosenFiles((Path[]) null);
                model.setCnxFiles(null);
            }
        }
    }
    
    /**
     * Task used to read a CNX to get profile
     */
    private class ReadProfileTask extends ProgressTask
    {
        private ProfileGroup mode  = BatchEditModel.emptyMpSet;
        private ClusterModel profile;
        private Spectrum compoundData;

        private ReadProfileTask()
        {
            super(ChooseFilesStep.this, DialogButton.NONE, false, false);
        }

        @Override
        protected void run()
        {
            final Path path = ChooseFilesStep.this.profileChooser.getPath();           
            
            Log.write("cnx file is " + path.toString()); 
            
            final ReadResult result = CnxReader.check(path);
            if (result == ReadResult.SUCCESS)
            {
                final CnxContents contents = CnxReader.read(path);

                
                final ClusterModel newProfile = contents.getClusterModel();
                
                this.profile = newProfile;
                this.compoundData = new Spectrum(contents.getSpectrumData());

                ((BatchEditModel) ChooseFilesStep.this.getModel().getData()).setSourcePath(path);

                if (newProfile != null)
                {
                    this.mode = BatchEditModel.createMpSet(newProfile.getCompounds());
                }
            }
            else
            {                
            	((BatchEditModel) ChooseFilesStep.this.getModel().getData()).setSourcePath((Path) null);
            	this.mode  = BatchEditModel.emptyMpSet;
                ReadResult.report(result, ChooseFilesStep.this.wizard.getDialogOwner());
            }
        }

        @Override
        protected void onDone()
        {
            final BatchEditModel model = (BatchEditModel) ChooseFilesStep.this.getModel().getData();
            model.setIdealTransformsMp(this.mode);
            model.setClusterModel(this.profile);
            model.setIdealTransformsSpectrum(this.compoundData);

            ChooseFilesStep.this.updateState();
        }

        @Override
        protected String progressMessage()
        {
            return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
        }
    }
}
