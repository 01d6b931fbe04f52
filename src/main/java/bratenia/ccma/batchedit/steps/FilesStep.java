/*
 * Builds the wizard page where the user picks the input files or folders of a batch operation and,
 * for AUTO_FIT only, a report file, then validates the choice against the shared BatchEditModel.
 * Choosing sources stores them in the model and queues a background scan that fills the model's
 * CNX file list, or clears both lists if cancelled. Model changes to the listed properties and
 * refresh requests from the wizard both lead to refreshState, which copies model values back into
 * the selectors, checks write permissions and sets the completion flag and message. Handlers and
 * listeners are attached in the constructor and detached on exit.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.DelayedScanTask;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.ui.controls.FileSelector;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.files.ExtensionFileFilter;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * File selection step of the batch edit wizard.<br>
 * Lets the user select the CNX files of the batch operation.
 */
final class FilesStep extends WizardStep {
	
	/** A selector for choosing the .cnx files to process in the batch operation. */
	private final FileSelector sourceChooser;
	
	/**
	 * A selector for choosing the batch autofit's report file where the fit results will be saved.
	 */
	private final FileSelector reportChooser;
	
	/**
	 * True until the user has chosen files; no validation messages are shown meanwhile.
	 */
	private boolean pendingChoice = true;
	
	/** Listener of changes to the BatchEditModel. */
	private ChangeListener2 chooserListener;
	
	/**
	 * Refreshes this step when the wizard requests it.
	 */
	private Refreshable updateListener;
	
	/**
	 * Kept after a null check; in the code shown it supplies the chooser settings for both file
	 * selectors in the constructor.
	 */
	private BatchContext batchContext;
	
	/**
	 * Creates the file selection step of the batch edit wizard.
	 */
	
	public FilesStep(BatchContext _batchContext, Wizard _wizard, String _summary) {
	
		super("chooseFilesStep",_wizard, _summary);
		
		// Rejects a null context before it is read to configure the file choosers.
		Preconditions.checkNotNull(_batchContext);
		this.batchContext = _batchContext; // my context model which is use outside the model
		
		String chooserTitle ;
		FileChooserSpec config;
		
		// The chooser title depends on the operation; alignment and the fit and snap operations
		// get their own texts, all others a generic one.
		switch(((BatchEditModel) getWizard().getModel()).getOperation()){
		case SNAP_COMPOUNDS:
			chooserTitle = Messages.batchAutoFitWiz1SourceChooserTitleText$;
			break;
		case LEGACYAUTO_FIT:
			chooserTitle = Messages.batchLegacyAutoFitWiz1SourceChooserTitleText$;
			break;
		case AUTO_FIT:
			chooserTitle = Messages.batchCompleteAutoFitWiz1SourceChooserTitleText$;
			break;
		case LINEAR_FIT:
			chooserTitle = Messages.batchLinearFitWiz1SourceChooserTitleText$;
			break;
		case ALIGN_SPECTRA:
			chooserTitle = Messages.batchAlignWiz1SourceChooserTitleText$;
			break;
		default:
			chooserTitle = Messages.batchEditWiz1SourceChooserTitleText$;
		}
		
		// A fresh spec is created for each selector before its title and filters are set.
		config = new FileChooserSpec(_batchContext.getChooserSettings());
		config.setTitle(chooserTitle);
		config.getFilters().add(FileChooserSpec.CNX_FILTER);
		// MULTI_OPEN lets the user pick several paths at once; ScanFilesTask later searches them
		// for CNX files.
		sourceChooser = new FileSelector(chooserTitle, config, FileSelector.Mode.MULTI_OPEN);
		
		config = new FileChooserSpec(_batchContext.getChooserSettings());
		config.setTitle(Messages.exportPDataWiz1TargetChooserTitle$);
		config.getFilters().addAll(FileChooserSpec.CSV_FILTER, FileChooserSpec.XLSX_FILTER);
		// The report file defaults to XLSX, with CSV also offered.
		config.setSelectedFilter(FileChooserSpec.XLSX_FILTER);
		reportChooser = new FileSelector(Messages.batchAutoFitReportTitle$, config, FileSelector.Mode.FILE_SAVE);
		
		buildLayout();
		bindControls();
		refreshState();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onExit() {
		unbindControls();
	}
	
	/**
	 * Assemble all UI elements.
	 */
	private void buildLayout() {
		VBox mainLayout = null;
		
		// The report selector is only placed on the page for AUTO_FIT, the one operation for which
		// refreshState requires a report file.
		if (((BatchEditModel) getWizard().getModel()).getOperation() == BatchEditModel.Operation.AUTO_FIT )
			mainLayout = new VBox(Spacing.scale(4), sourceChooser,reportChooser);
		else
			mainLayout = new VBox(Spacing.scale(4), sourceChooser);
		
		mainLayout.setMaxWidth(Region.USE_PREF_SIZE);
		mainLayout.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(mainLayout);
	}
	
	/**
	 * Binds the file selector to the batch edit model.
	 */
	private void bindControls() {
		final BatchEditModel model = (BatchEditModel) getWizard().getModel();
		sourceChooser.setOnChoose(new EventHandler<Event>() {
			
			/** {@inheritDoc} */
			@Override
			public void handle(Event event) {
				// The selector's current paths are copied into one array that both the model and
				// the scan task receive.
				final Path[] files = sourceChooser.getFiles().toArray(new Path[0]);
				model.setChosenFiles(files);
				// Cleared on the first choice so that refreshState starts showing validation
				// messages.
				pendingChoice = false;
				// The scan runs on the wizard task queue; its onExit writes the found CNX files,
				// or clears the lists, in the model.
				getWizard().getTaskQueue().submit(new ScanFilesTask(files));
			}
			
		});
		
		reportChooser.setOnChoose(new EventHandler<Event>() {
			
			/** {@inheritDoc} */
			@Override
			public void handle(Event event) {
				pendingChoice = false;
				Path _targetFile = reportChooser.getFile();
				model.setTargetFile(_targetFile.resolve(_targetFile));
			}
		});
		
		// Any change to one of the listed properties redraws the whole page state.
		chooserListener = prop -> refreshState();
		model.addListener(chooserListener,
				 BatchEditModel.Property.CHOSEN_FILES,
				 BatchEditModel.Property.CNX_FILES,
				 BatchEditModel.Property.IMPORT_PROFILE,
				 BatchEditModel.Property.OUTPUT_NEXT_TO_SRC,
				 BatchEditModel.Property.TARGET_FILE);
		
		// Registered with the step so that refresh requests from the wizard also run refreshState.
		updateListener = new RefreshableAdapter() {
			/** {@inheritDoc} */
			@Override
			public void refresh() {
				refreshState();
			}
		};
		addRefreshable(updateListener);
	}
	
	/**
	 * Removes file selector listeners.
	 */
	private void unbindControls() {
		sourceChooser.setOnChoose(null);
		reportChooser.setOnChoose(null);
		((BatchEditModel) getWizard().getModel()).removeListener(chooserListener);
		removeRefreshable(updateListener);
	}
	
	/**
	 * Updates the state of the panel according to the state of the batch edit model.
	 */
	private void refreshState() {
		final BatchEditModel model = (BatchEditModel) getWizard().getModel();
		List<Path> chosenFiles = Arrays.asList(model.getChosenFiles());
		// Reloads the selector only when it differs from the model by size or content; example:
		// model [a, b] with selector [a, b] is left alone, while selector [a] is cleared and
		// refilled.
		if ((sourceChooser.getFiles().size() != chosenFiles.size()) ||
			 !sourceChooser.getFiles().containsAll(chosenFiles)) {
			sourceChooser.getFiles().clear();
			sourceChooser.getFiles().addAll(chosenFiles);
		}
		
		// The report selector is only reset when the model has a target file that the selector
		// does not yet show; a null target leaves it as it is.
		if (model.getTargetFile() != null && !reportChooser.getFiles().contains(model.getTargetFile())) {
			reportChooser.getFiles().clear();
			if (model.getTargetFile() != null)
				reportChooser.getFiles().add(model.getTargetFile());
		}
		
		// Both selectors are disabled while the step reports itself busy.
		sourceChooser.setDisable(isBusy());
		reportChooser.setDisable(isBusy());
		
		boolean filesChosen = (model.getChosenFiles().length > 0);
		Path _targetFile = model.getTargetFile();
		boolean targetfileChosen = (_targetFile != null);
		boolean permissionForTargetFile = false;
		
		// An existing report file must itself be writable; a file that does not exist yet needs a
		// writable parent directory.
		if (targetfileChosen)
			permissionForTargetFile = Files.exists(_targetFile) ? Files.isWritable(_targetFile): Files.isWritable(_targetFile.getParent());
		
		// Example: for AUTO_FIT with two files chosen and no report file, canProceed is false; for
		// every other operation only the chosen files matter.
		boolean canProceed = filesChosen;
		boolean needsTargetFile = (model.getOperation() == BatchEditModel.Operation.AUTO_FIT );
		if (needsTargetFile)
			canProceed = canProceed && targetfileChosen;
		
		setComplete(canProceed);
		
		// No message while busy or before the user's first choice, so an untouched page shows no
		// errors.
		if (isBusy() || pendingChoice) {
			setMessage(null);
		} else {
			if (canProceed) {
				// Counts CNX files from the scan result, not the chosen paths, since one chosen
				// folder may yield many files or none.
				int noOfCnxFiles = model.getCnxFiles().size();
				int noOfBadPermissionFiles = 0;
				boolean badPermission = false;
				
				for (Path cnxFile : model.getCnxFiles()) {
					// A CNX file counts as unwritable if either the file or its parent folder is
					// not writable.
					if (!(Files.isWritable(cnxFile) && Files.isWritable(cnxFile.getParent()))) {
						badPermission = true;
						noOfBadPermissionFiles++;
					}
				}
					
				// Example: with 1 of 3 files unwritable the singular error is shown and the step
				// stays complete; with 3 of 3 the plural error is shown and the step is blocked.
				if (badPermission) {
					String message = null;
					if (noOfBadPermissionFiles == 1)
						message = Messages.printf(Messages.singular(Messages.batchWritePermissionIssuesTest$), noOfBadPermissionFiles);
					else
						message = Messages.printf(Messages.plural(Messages.batchWritePermissionIssuesTest$), noOfBadPermissionFiles);
					
					setMessage(message, MessageType.ERR);
					if (noOfBadPermissionFiles == noOfCnxFiles) {
						setMessage(message, MessageType.ERR);
						setComplete(false);
					}
				} else if (!permissionForTargetFile && needsTargetFile ) {
					setMessage("The report file does not have write permission", MessageType.ERR);
					Log.debug("targetFile= "+_targetFile);
					Log.debug("needsTargetFile= "+needsTargetFile);
				} else {
					// Fit and snap operations share one success text, alignment has its own and
					// all other operations use the generic one.
					String textMsg = "";
					switch(((BatchEditModel) getWizard().getModel()).getOperation()){
					case ALIGN_SPECTRA:
						textMsg = Messages.batchAlignWiz1SomeCNXChosenMsg$;
						break;
					case LEGACYAUTO_FIT:
					case AUTO_FIT:
					case LINEAR_FIT:
					case SNAP_COMPOUNDS:
						textMsg = Messages.batchAutoFitWiz1SomeCNXChosenMsg$;
						break;
					default:
						textMsg = Messages.batchEditWiz1SomeCNXChosenMsg$;
						break;
					}
					String message = null;
					// The singular text is used without a count, while the plural form is
					// formatted with the number of CNX files.
					if (noOfCnxFiles == 1){
						message = Messages.singular(textMsg);
					}
					else{
						message = Messages.printf(Messages.plural(textMsg), noOfCnxFiles);
					}
					setMessage(message, MessageType.OK);
				}
			} else {
				String message = null;
				// The first unmet condition decides the message: no chosen files first, then a
				// missing report file for AUTO_FIT.
				if (!filesChosen)
					message = Messages.batchEditWiz1NoFilesChosenMsg$;
				else if (needsTargetFile &&  !targetfileChosen)
					message = "no automated fit report file specified";
				else
					message = Messages.batchEditWiz1NoCNXChosenMsg$;
				
				setMessage(message, MessageType.ERR);
			}
		}
	}
	
	/**
	 * Scans the previously selected files and directories for CNX files in the background.
	 */
	private class ScanFilesTask extends DelayedScanTask {
		
		/**
		 * Creates an instance of the class.
		 *
		 * @param paths
		 *            the files and directories chosen by the user
		 */
		protected ScanFilesTask(Path[] paths) {
			// The filter keeps only files with the CNX extension in the scan result.
			super(FilesStep.this, paths, new ExtensionFileFilter(FileType.CNX.getExtension()));
		}
		
		/** {@inheritDoc} */
		@Override
		protected String getDelayMessage() {
			return Messages.batchEditWiz1ScanningDelayMsg$;
		}
		
		/**
		 * Applies the scan result to the model provided that the task has not been
		 * cancelled. Otherwise, resets the chosen files and the CNX files of the model.
		 */
		@Override
		protected void onExit() {
			BatchEditModel model = (BatchEditModel) getStep().getWizard().getModel();
			// A cancelled scan clears both the chosen and the CNX files, which returns the page to
			// its no-files state.
			if (!isCancelled()) {
				model.setCnxFiles(getFoundFiles());
			} else {
				model.setChosenFiles(null);
				model.setCnxFiles(null);
			}
		}
	}
}
