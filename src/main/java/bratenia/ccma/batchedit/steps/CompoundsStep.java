/*
 * Builds the wizard page where the user picks which compounds a batch edit applies to, and keeps
 * the compound list, two option checkboxes and the page's validation message in step with the
 * shared BatchEditModel. The constructor chooses a list title from the operation, lays out the
 * widgets, installs listeners and then draws the initial state. Selection changes in the list are
 * written to the model as a set of compound ids. Model changes to the compound source, the
 * compounds or the operation come back through one listener, which reloads the list when the
 * source changes and then redraws the state. When the source is a missing reference set, entering
 * the page queues a background install; its result either becomes the source or, on cancellation,
 * sends the wizard back a step.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.dialog.wizard.DelayedTask;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.controls.ListPanel;
import bratenia.ccma.common.ui.components.ValidationPanel.Message;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.library.CompoundIndex;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.library.CompoundRecord;
import bratenia.ccma.core.model.library.GroupChecker;
import bratenia.ccma.core.model.library.SpectrumListener;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.model.PhaseParameter;
import bratenia.ccma.profiler2.Messages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Step of the batch edit wizard.<br>
 * Lets the user select the compounds of the batch edit operation.
 */
final class CompoundsStep extends WizardStep {
	
	/**
	 * List panel of the wizard, allowing the user to pick compounds for the batch operation.
	 */
	private final ListPanel<ProfileEntry> compoundList;
	
	/** 
	 * Sub step checkbox (only for automated fits and profile imports), check if user want to ignore fit results and fit again 
	 */
	private final CheckBox ignoreFitCheckbox = new CheckBox(Messages.batchEditWiz4IgnoreFitCheckbox$);
	
	
	/** 
	 * Sub step checkbox(Only for batch import), allowing the user to decide if wants to overwrite existing profile 
	 */
	private final CheckBox overwriteCheckbox  = new CheckBox("Completely overwrite the existing profile");
	
	/** Listener of compounds' selection events in the list panel. */
	private InvalidationListener selectionListener;
	
	/**
	 * Listener of changes to the wizard model. The current selection in
	 * {@link #compoundList} has for source a compound group in the wizard
	 * model. Changes in that source can modify our selection, and reciprocally.
	 */
	private ChangeListener2 sourceListener;
	
	/**
	 * Creates the compound selection step of the batch edit wizard.
	 */
	CompoundsStep(Wizard wizard) {
		// The title chosen here depends on the operation at construction time; refreshState then
		// replaces it with a title from a separate set of messages for each operation.
		super("chooseCompounds", wizard, Messages.batchEditWiz4Summary$);
		String listTitle;
		switch(((BatchEditModel) getWizard().getModel()).getOperation()){
		case SNAP_COMPOUNDS:
			listTitle = Messages.batchEditWiz4ExcludeSnapListTitle$;
			break;
		case LINEAR_FIT:
			listTitle = Messages.batchEditWiz4ExcludeFitListTitle$;
			break;
		case IMPORT_PROFILE:
			listTitle = Messages.batchEditWiz4ExcludeImportListTitle$;
			break;
		default:
			listTitle = Messages.batchEditWiz4ExcludeListTitle$;
		}
		// The list starts empty and is only filled when the model reports a COMPOUND_SRC change
		// while not every compound is already profiled.
		compoundList = new ListPanel<>(Collections.<ProfileEntry> emptyList(),
			listTitle, "", true, true, false);
		// Order matters: bindControls needs the list and checkboxes already built, and
		// refreshState reads the model so the page is correct before any event arrives.
		buildLayout();
		bindControls();
		refreshState();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onExit() {
		// Detaches the list listener, both checkbox handlers and the model listener, so this step
		// stops writing to and reacting to the model once it is left.
		unbindControls();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onEnter() {
		super.onEnter();
		// A MissingReferenceSet source names a reference whose compounds are not installed; the
		// assertion checks that precondition when assertions are enabled.
		ProfileGroup group = ((BatchEditModel) getWizard().getModel()).getCompoundSource();
		if (group instanceof BatchEditModel.MissingReferenceSet) {
			Integer referenceID = ((BatchEditModel.MissingReferenceSet) group).referenceIndex;
			assert !CompoundIndex.getInstalledIds(true).contains(referenceID);
			// The install runs on the wizard task queue, and DelayedInstallTask.onExit decides
			// what happens once it finishes or is cancelled.
			getWizard().getTaskQueue().submit(new DelayedInstallTask(referenceID));
		}
	}
	
	/**
	 * Refresh the UI to match current wizard model state.
	 */
	private void refreshState() {
		BatchEditModel model = (BatchEditModel) getWizard().getModel();
		Set<Integer> compounds = model.getCompounds();
		// Availability follows isAllProfiled: when every compound is already profiled the step is
		// marked unavailable.
		setAvailable(!model.isAllProfiled());
		
		// The ignore-fit option applies to AUTO_FIT, LEGACYAUTO_FIT and IMPORT_PROFILE; managed
		// and visible are set together so a hidden checkbox also takes no room in the option row.
		boolean showIgnoreFit  = (model.getOperation() == BatchEditModel.Operation.AUTO_FIT ||
								model.getOperation() == BatchEditModel.Operation.LEGACYAUTO_FIT ||
								model.getOperation() == BatchEditModel.Operation.IMPORT_PROFILE);
		
		ignoreFitCheckbox.setManaged(showIgnoreFit);
		ignoreFitCheckbox.setVisible(showIgnoreFit);
		// Checkbox states are copied from the model on every refresh, so the model stays the
		// source of the values shown.
		ignoreFitCheckbox.setSelected(model.isAutoFitIgnoreFit());
		
		boolean showImportOption = (model.getOperation() == BatchEditModel.Operation.IMPORT_PROFILE);
		overwriteCheckbox.setManaged(showImportOption);
		overwriteCheckbox.setVisible(showImportOption);
		overwriteCheckbox.setSelected(model.isWipeProfileBeforeImporting());
		
		// Starts as null, so an operation not listed in the switch leaves the list title null.
		String listTitle = null;
		switch(model.getOperation()){
		case LINEAR_FIT:
			listTitle =  Messages.batchEditWiz4FitListTitle$;
			break;
		case SNAP_COMPOUNDS:
			listTitle =  Messages.batchEditWiz4SnapListTitle$;
			break;
		case IMPORT_PROFILE:
			listTitle =  Messages.batchEditWiz4ImportListTitle$;
			break;
		case LEGACYAUTO_FIT:
			listTitle =  Messages.batchEditWiz4FitListTitle$;
			break;
		case AUTO_FIT:
			listTitle =  Messages.batchEditWiz4FitListTitle$;
			break;
		case STAR:			
			listTitle =  Messages.batchEditWiz4StarListTitle$;
			break;
		case PIN:
			listTitle =  Messages.batchEditWiz4PinListTitle$;
			break;
		case COLOR:
			listTitle =  Messages.batchEditWiz4ColorListTitle$;
			break;
		case SCALE_CONC:
			listTitle =  Messages.batchEditWiz4ScaleListTitle$;
			break;
		case CLEAR:
			listTitle =  Messages.batchEditWiz4ClearListTitle$;
			break;
		}
		
		//Set accordingly the message for the list panel based on the current operation
		compoundList.titleProperty().set(listTitle);
		
		// Example: with three selected ids, the plural form of the count message is formatted with
		// 3 and shown as OK; with none, an INFO message is shown instead.
		Message message = null;
		if (compounds.isEmpty()) {
			message = new Message(Messages.batchEditWiz4NoCompoundsMsg$,
				MessageType.INFO);
		} else {
			message = new Message(Messages.printf(
				Messages.pluralize(Messages.batchEditWiz4NumCompoundsMsg$,
					compounds.size() > 1), compounds.size()), MessageType.OK);
		}
		setMessage(message);
		// The wizard can only advance once at least one compound is selected.
		setComplete(!compounds.isEmpty());
	}
	
	/**
	 * Lays out the UI widgets of this step.
	 */
	private void buildLayout() {
		compoundList.setPadding(new Insets(Spacing.scale(0.5),
			Spacing.scale(1), Spacing.scale(0.75), Spacing.scale(1)));
		HBox optionBox = new HBox(Spacing.scale(2), overwriteCheckbox,ignoreFitCheckbox);
		HBox.setMargin(overwriteCheckbox, new Insets(0, 0, Spacing.scale(0), Spacing.scale(1)));
		HBox.setMargin(ignoreFitCheckbox, new Insets(0, 0, Spacing.scale(0), Spacing.scale(6)));
		VBox mainLayout = new VBox(Spacing.scale(1), compoundList,optionBox);
		getChildren().add(mainLayout);
	}
	
	/**
	 * Bind all controls to BatchEditModel updates.
	 */
	private void bindControls() {
		final BatchEditModel model = (BatchEditModel) getWizard().getModel();
		selectionListener = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				// Rebuilds the whole id set from the current selection on each invalidation rather
				// than applying changes one by one, so the model receives the complete selection
				// every time.
				Set<Integer> compounds = new HashSet<>();
				for (ProfileEntry profile : compoundList.getSelection()) {
					compounds.add(profile.getProfile().getId());
				}
				model.setCompounds(compounds);
			}
		};
		compoundList.getSelection().addListener(selectionListener);
		
		ignoreFitCheckbox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				model.setAutoFitIgnoreFit(ignoreFitCheckbox.isSelected());
			}
		});
		
		overwriteCheckbox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Overwriting the profile and ignoring fit results are kept apart: ticking
				// overwrite disables the ignore-fit box and clears it both on screen and in the
				// model; unticking re-enables it but leaves it unchecked.
				model.setWipeProfileBeforeImporting(overwriteCheckbox.isSelected());
				ignoreFitCheckbox.setDisable(overwriteCheckbox.isSelected());
				if(overwriteCheckbox.isSelected()) {
					ignoreFitCheckbox.setSelected(false);
					model.setAutoFitIgnoreFit(false);
				}
			}
		});
		
		
		sourceListener = prop -> {
			// Only a compound source change reloads the list; COMPOUNDS and EDIT_OPERATION changes
			// skip to refreshState alone.
			if (prop.equals(BatchEditModel.Property.COMPOUND_SRC)) {
				ProfileGroup source = model.getCompoundSource();
				if (!model.isAllProfiled()) {
					SpectrumListener manifest = CompoundLibrary.getManifest();
					// A TreeSet keeps the entries sorted by ProfileEntry's natural ordering and
					// keeps just one of any entries that compare equal.
					SortedSet<ProfileEntry> profiles = new TreeSet<>();
					for (ClusterId cluster : manifest.getClusters(source, true)) {
						CompoundRecord compound = manifest.getRecord(cluster);
						// Clusters without a library record still get an entry, built from a
						// CompoundRecord made here with the cluster's name, PEAK_BASED mode and
						// fixed default values.
						if (compound == null) {
							compound = new CompoundRecord(cluster.getName(), cluster,
								ProcessingMode.PEAK_BASED, 999.0, "",
								PhaseParameter.DEFAULT, "", -1L, "", 0);
						}
						profiles.add(new ProfileEntry(compound));
					}
					compoundList.setItems(profiles);
					GroupChecker groups = CompoundLibrary.getGroups();
					// Every entry is preselected when the model reports an empty set or when the
					// source is not one of the library's groups; otherwise no selection is made
					// here.
					if (model.isEmptyMpSet() || !groups.containsGroup(source)) {
						compoundList.getSelection().setAll(profiles);
					}
				}
			}
			// Runs for each of the registered properties, so the message and completion state
			// follow every such model change.
			refreshState();
		};
		// Registered for three properties at once; the lambda tells them apart by the property it
		// receives.
		model.addListener(sourceListener, BatchEditModel.Property.COMPOUND_SRC,
			BatchEditModel.Property.COMPOUNDS,
			BatchEditModel.Property.EDIT_OPERATION);
	}
	
	/**
	 * Unbind all controls to BatchEditModel updates.
	 */
	private void unbindControls() {
		compoundList.getSelection().removeListener(selectionListener);
		ignoreFitCheckbox.setOnAction(null);
		overwriteCheckbox.setOnAction(null);
		((BatchEditModel) getWizard().getModel()).removeListener(sourceListener);
	}
	
	/**
	 * Installs a missing reference compound set in the background.
	 */
	private class DelayedInstallTask extends DelayedTask {
		
		private final int compoundId;
		
		public DelayedInstallTask(int compoundId) {
			super(CompoundsStep.this, ProgressDialog.DialogButton.CANCEL, false, true);
			this.compoundId = compoundId;
		}
		
		@Override
		protected void runInBackground() {
			// Installs the compound set off the UI thread while reporting progress and status text
			// through the task's monitor.
			CompoundIndex.install(compoundId, getMonitor().getProgress(), getMonitor().getMessage());
		}
		
		@Override
		protected void onExit() {
			// On success the library group with the installed id becomes the model's compound
			// source.
			if (!isCancelled()) {
				GroupChecker groups = CompoundLibrary.getGroups();
				((BatchEditModel) CompoundsStep.this.getWizard().getModel()).setCompoundSource(groups.getGroup(compoundId));
			} else {
				// On cancellation the step is marked incomplete and the wizard goes back, so the
				// user is not left on a page whose reference compounds were never installed.
				CompoundsStep.this.setComplete(false);
				CompoundsStep.this.getWizard().goBack();
			}
		}
		
		@Override
		protected String getDelayMessage() {
			return Messages.batchEditWiz4InstallRefCompsDelayMsg$;
		}
	}
	
}
