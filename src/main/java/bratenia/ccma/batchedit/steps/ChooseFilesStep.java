/*
 * Runs the first batch-edit step, where the user picks one profiled CNX file as the profile source
 * and any number of target files or folders. Choosing targets stores the paths in the shared
 * BatchEditModel and queues ScanFilesTask, which fills the model's CNX file list. Choosing a
 * source queues ReadProfileTask, which reads the file and hands the compound set, cluster model
 * and spectrum to the model when it is done. Model listeners and a refresh hook funnel every
 * change into updateState. That method syncs the target list, enables or disables the chooser,
 * decides completeness and picks the status message.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog.DialogButton;
import bratenia.ccma.core.ui.dialog.wizard.DelayedTask;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.DelayedScanTask;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.core.ui.controls.FileSelector.Mode;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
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
	/**
	 * profileChooser takes a single CNX file and targetsChooser accepts many entries. batchContext
	 * supplies the chooser settings and the window that read errors are reported against.
	 */
	private final FileSelector profileChooser; 
    private final FileSelector targetsChooser; 
    private final BatchContext batchContext;

    /**
     * Stays true until the user makes a choice in either selector, so the step does not open with
     * an error message.
     */
    private boolean firstRun = true;

	
    /**
     * Both listeners are kept in fields so unbindListeners can remove the exact instances that
     * were added.
     */
    private ChangeListener2 chosenFilesListener;
    private Refreshable filesChangedListener;

    public ChooseFilesStep(final BatchContext batchContext, final Wizard parent)
    {
    	super("chooseFilesStep", parent, // NON-NLS
                "Files Selection");
        
        Preconditions.checkNotNull(batchContext);
        this.batchContext = batchContext;
        final String chooserTitle = Messages.batchEditWiz1SourceChooserTitleText$;
        // One FileChooserSpec is shared by both selectors, so both dialogs get the same settings,
        // title and CNX filter.
        final FileChooserSpec options = new FileChooserSpec(batchContext.getChooserSettings());
        options.setTitle(chooserTitle);
        options.getFilters().add(FileChooserSpec.CNX_FILTER);
        this.profileChooser = new FileSelector("Select a profiled spectrum to import a Profile from",
                                               options, Mode.FILE_OPEN);
        this.targetsChooser = new FileSelector("Select the target spectra to export to",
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
        final VBox box = new VBox(Spacing.scale(2.25), this.profileChooser, this.targetsChooser);
        box.setAlignment(Pos.CENTER);
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        this.getChildren().addAll(box);
    }

    private void bindListeners()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();

        // Each choice replaces the model's chosen paths, which fires CHOSEN_FILES into
        // updateState. It then queues a scan that later sets CNX_FILES.
        this.targetsChooser.setOnChoose(event ->
        {
            final Path[] paths = this.targetsChooser.getFiles().toArray(new Path[0]);
            model.setChosenFiles(paths);
            // Begin task to scan files immediately upon selection
            this.firstRun = false;
            this.getModel().getWizard().getTaskQueue().submit(new ScanFilesTask(paths));
        });

        this.profileChooser.setOnChoose(event ->
        {
            		// The source path is stored at once, and ReadProfileTask later overwrites it
            		// with the path it read, or with null if the read fails.
            		model.setSourcePath(this.profileChooser.getFile());
                    this.getModel().getWizard().getTaskQueue().submit(new ReadProfileTask());
                    this.firstRun = false;
        });

        this.chosenFilesListener = changed -> updateState();

        model.addListener(this.chosenFilesListener,
               BatchEditModel.Property.CHOSEN_FILES, BatchEditModel.Property.CNX_FILES,
               BatchEditModel.Property.SOURCE_PROFILE );
        // Also runs updateState whenever the step is refreshed, not only on model changes.
        this.filesChangedListener = new RefreshableAdapter()
        {
            @Override
            public void refresh() { updateState(); }
        };
        this.addRefreshable(this.filesChangedListener);
    }

    private void unbindListeners()
    {
        // Removes both choose handlers, the model listener and the refresh hook, so no callback
        // reaches this step after it exits.
        this.targetsChooser.setOnChoose(null);
        this.profileChooser.setOnChoose(null);
        ((BatchEditModel) this.getModel().getData()).removeListener(this.chosenFilesListener);
        this.removeRefreshable(this.filesChangedListener);
    }

    private void updateState()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();

        final boolean someFilesChosen = model.getChosenFiles().length > 0;
        final boolean someProfileChosen = this.profileChooser.getFile() != null;

        // Ready needs three things: at least one CNX file found by the scan, a source file chosen,
        // and a non-empty compound profile. Example: 4 CNX found and a source with 12 compounds is
        // ready; 4 CNX found and a source with 0 compounds is not.
        final boolean ready = model.getCnxFiles().size() > 0 
        		&& someProfileChosen 
        		&& model.getCompoundSource().getProfile().size() > 0;

        final List<Path> actualItems = Arrays.asList(model.getChosenFiles());

        // Keep the chooser's list in sync with the model
        if ((this.targetsChooser.getFiles().size() != actualItems.size())
                || (!this.targetsChooser.getFiles().containsAll(actualItems)))
        {
            this.targetsChooser.getFiles().clear();
            this.targetsChooser.getFiles().addAll(actualItems);
        }

        // While a scan or read task runs, the target chooser is disabled so the file list cannot
        // change under it.
        this.targetsChooser.setDisable(this.isBusy());
        this.setComplete(ready);

        // Status messages appear only when no task is running and the user has made a choice;
        // otherwise any message is cleared.
        if (!this.isBusy() && !this.firstRun)
        {
            // An empty profile reads as a prompt if no source file is chosen yet, and as an error
            // naming the file if the chosen file held no profiled compounds.
            if (model.getCompoundSource().getProfile().size() == 0)
            {
                 final String msg;
                 if (this.profileChooser.getFile() == null)
                 {
                     msg = Messages.batchEditWiz3chooseProfiledCNXMsg$;
                     this.setMessage(msg, MessageType.INFO);
                 }
                 else
                 {
                     final String path = PathNames.displayName(this.profileChooser.getFile());
                     this.setMessage(path + " contains no profiled compounds", MessageType.ERR);
                 }
            }
            else if (ready)
            {
                // Example: 1 CNX file gives the singular text; 3 give the plural text with 3
                // filled in through printf.
                final int count= model.getCnxFiles().size();
                final String msg = (count == 1)
                    ? Messages.singular(Messages.batchEditWiz1SomeCNXChosenMsg$)
                    : Messages.printf(Messages.plural(Messages.batchEditWiz1SomeCNXChosenMsg$), count);
                this.setMessage(msg, MessageType.OK);
            }
            else
            {
                // Fallback order: no targets chosen wins, then targets with no CNX files found,
                // and only then the generic prompt to pick a source.
                String msg = "Select a profiled spectrum to import from";
                if (!someFilesChosen)
                {
                    msg = "Please choose one or more target files.";
                }
                else if (model.getCnxFiles().isEmpty())
                {
                    msg = Messages.batchEditWiz1NoCNXChosenMsg$;
                }
                this.setMessage(msg, MessageType.ERR);
            }
        }
        else
        {
            this.setMessage(null);
        }
    }

    //--INNER CLASSES--------------------------------------------------------------------------------------------------

    private class ScanFilesTask extends DelayedScanTask
    {
        protected ScanFilesTask(final Path[] paths)
        {
            // The extension filter means only files with the CNX extension count as found.
            super(ChooseFilesStep.this, paths, new ExtensionFileFilter(FileType.CNX.getExtension()));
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
            // Found files are stored only when the scan finished. On cancel, both the chosen and
            // the CNX lists are reset, so the step cannot be complete.
            if (!this.isCancelled())
            {
                model.setCnxFiles(this.getFoundFiles());
            }
            else
            {
                // Reset data so that no files are chosen
                model.setChosenFiles(null);
                model.setCnxFiles(null);
            }
        }
    }
    
    /**
     * Task used to read a CNX to get profile
     */
    private class ReadProfileTask extends DelayedTask
    {
        /**
         * Starts as the empty set, so a failed read or a file without a cluster model leaves an
         * empty compound source rather than null.
         */
        private ProfileGroup compoundSource  = BatchEditModel.emptyMpSet;
        private ClusterModel profile;
        private Spectrum spectrum;

        private ReadProfileTask()
        {
            super(ChooseFilesStep.this, DialogButton.NONE, false, false);
        }

        @Override
        protected void run()
        {
            // The path comes from the chooser, not the model, so it is the file the user picked
            // last.
            final Path path = ChooseFilesStep.this.profileChooser.getFile();           
            
            Log.log("cnx file is " + path.toString()); 
            
            // The file is read only after check returns SUCCESS; any other result takes the
            // failure branch and is reported to the owner window.
            final ReadResult result = CnxReader.check(path);
            if (result == ReadResult.SUCCESS)
            {
                final CnxContents contents = CnxReader.read(path);

                
                final ClusterModel newProfile = contents.getClusterModel();
                
                this.profile = newProfile;
                this.spectrum = new Spectrum(contents.getSpectrumData());

                ((BatchEditModel) ChooseFilesStep.this.getModel().getData()).setSourcePath(path);

                // A null cluster model keeps the empty compound set, which updateState reports as
                // a file with no profiled compounds.
                if (newProfile != null)
                {
                    this.compoundSource = BatchEditModel.createMpSet(newProfile.getCompounds());
                }
            }
            else
            {                
            	((BatchEditModel) ChooseFilesStep.this.getModel().getData()).setSourcePath(null);
            	this.compoundSource  = BatchEditModel.emptyMpSet;
                ReadResult.report(result, ChooseFilesStep.this.batchContext.getOwnerWindow());
            }
        }

        @Override
        protected void onDone()
        {
            // run only gathers results into fields, and this method pushes all three into the
            // model. After a failed read, profile and spectrum are still null, so the model's
            // ideal transforms are cleared.
            final BatchEditModel model = (BatchEditModel) ChooseFilesStep.this.getModel().getData();
            model.setCompoundSource(this.compoundSource);
            model.setIdealTransformsMp(this.profile);
            model.setIdealTransformsSpectrum(this.spectrum);

            // Called directly so the message and completeness reflect the new source even if none
            // of the model setters notifies the listener.
            ChooseFilesStep.this.updateState();
        }

        @Override
        protected String progressMessage()
        {
            return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
        }
    }
}
