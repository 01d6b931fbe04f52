/*
 * Builds and validates the wizard page where the user edits the linear-fit settings of the shared
 * BatchEditModel: inclusion and exclusion regions, bin size, overfitting penalty and an optional
 * cap on potential concentration. The controls start from the model's linear-fit values as they
 * stand when the step is created. Edits go back to the model only from each control's action
 * handler and from the radio handler. Every text change, and every LINEAR_FIT change on the model,
 * just re-runs updateValidity. Listeners are attached in the constructor, and the action handlers,
 * model listener and refresher are detached in onExit.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.LabeledTextField;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.text.TextUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard Step to setup concentration fitting
 */
final class ConcentrationFittingSetting extends WizardStep{

	/** The Bin size for binning. */
	private final int binSize = ((BatchEditModel) getWizard().getData()).getLinearFit().getResolution();

	/** The overfitting  penalty value. */
	private final double overfittingPenalty = ((BatchEditModel) getWizard().getData()).getLinearFit().getPenalty();

	/** Potential Concentration value. */
	private final double potConc = ((BatchEditModel) getWizard().getData()).getLinearFit().getPotConcMultiplier();

	/** The included regions. */
	private final Range[] includedRegions = ((BatchEditModel) getWizard().getData()).getLinearFit().getInclusionRegions();

	/** The excluded regions. */
	private final Range[] excludedRegions = ((BatchEditModel) getWizard().getData()).getLinearFit().getExclusionRegions();

	/** NumberField for bin size. */
	private NumberField binSizeField;

	/** NumberField for penaltyField. */
	private NumberField penaltyField;

	/** LabeledTextField for included regions. */
	private LabeledTextField includedField;

	/** LabeledTextField for excluded regions. */
	private LabeledTextField excludedField;

	/** RadioButton to select Unconstrained. */
	private final RadioButton unconstrainedRadio = new RadioButton(BatchLabels.unconstrainedLabel$);

	/** RadioButton to select Use Constraint. */
	private final RadioButton useRadio = new RadioButton(BatchLabels.useLabel$);

	/** Number Field for Potential Concentration. */
	private NumberField potConcField;

	/** Change Listener for Wizard Model. */
	private ChangeListener2 settingListener;

	/** The Refresher. */
	private Refreshable refresher;

	/** The Text Field Change Listener. */
	private ChangeListener<String> textChangeListener;

	/**
	 * Instantiates a new concentration fitting setting step.
	 *
	 * @param batchContext the batch context
	 * @param wizard the wizard
	 */
	public ConcentrationFittingSetting(final BatchContext batchContext, final Wizard wizard) {
		// The field initializers above read the model through getWizard(), and Java runs them only
		// after this super call returns. So the wizard must already hold a BatchEditModel with its
		// linear-fit object when this step is built.
		super("optimizer setting", wizard, "Concentration Fitting Setup.");

		// Only checked for null; this step makes no other use of the context.
		Preconditions.checkNotNull(batchContext);
		// Grouping the two radios makes them mutually exclusive, so exactly one of unconstrained
		// or use-constraint stays selected after buildControls picks the initial one.
		final ToggleGroup sourceGroup = new ToggleGroup();
		sourceGroup.getToggles().addAll(unconstrainedRadio,useRadio);

		// Order matters: the controls must exist before listeners are attached to them, and
		// updateValidity reads every field, so it runs last to set the initial message and
		// completeness from the loaded values.
		buildControls();
		bindListeners();
		updateValidity();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onExit() {
		// Detaches the action handlers, model listener and refresher, so a step that has been left
		// no longer writes to the model or reacts to LINEAR_FIT changes.
		unbindListeners();
	}

	/**
	 * Builds the controls and lays out the screen.
	 */
	private void buildControls() {
		// Each NumberField is built from a NumericRange, and updateValidity relies entirely on the
		// fields' own isValid. What counts as an acceptable bin size, penalty or multiplier is
		// therefore set here.
		final NumericRange binRange = NumericRange.of(1, 64);
		binSizeField = new NumberField(binRange);

		final NumericRange penaltyRange = NumericRange.of(1.0, 64.0, 2, 2);
		penaltyField = new NumberField(penaltyRange);

		final NumericRange potConcRange = NumericRange.of(1.0, 20.0, 2, 2);
		potConcField = new NumberField(potConcRange);
		potConcField.setAlignment(Pos.CENTER);
		// Range.DEFAULT is passed to both region fields together with the regions read from the
		// model.
		final Range defaultRange = Range.DEFAULT;

		final Tooltip inclusionInfoTooltips = new InfoTooltip();
		// Both help tooltips get the same inline style; only their text differs.
		inclusionInfoTooltips.setStyle("\n"
				+ "    -fx-border-width: 5px;\n"
				+ "    -fx-font-size: 14px ;\n"
				+ "    -fx-background-radius: 4;\n"
				+ "    -fx-border-radius: 4;\n"
				+ "");

		inclusionInfoTooltips.setText(BatchLabels.inclusionRegionToolTipLabel$);
		final Tooltip exclusionInfoTooltips = new InfoTooltip();
		exclusionInfoTooltips.setText(BatchLabels.exclusionRegionToolTipLabel$);
		exclusionInfoTooltips.setStyle("\n"
				+ "    -fx-border-width: 5px;\n"
				+ "    -fx-font-size: 14px ;\n"
				+ "    -fx-background-radius: 4;\n"
				+ "    -fx-border-radius: 4;\n"
				+ "");
		// Both region fields share this one help icon image.
		final Image icon = ImageLoader.load("/graphics/icons/common/24x24/help.png");

		// The region fields start from the arrays captured from the model at construction; the
		// model changes only when the field's action fires.
		includedField = new LabeledTextField(includedRegions, defaultRange);
		includedField.setHelp(icon, inclusionInfoTooltips);
		includedField.setMinWidth(430.0);

		excludedField = new LabeledTextField(excludedRegions, defaultRange);
		excludedField.setHelp(icon, exclusionInfoTooltips);

		// binSize and overfittingPenalty were captured in the field initializers, so these show
		// the settings as they were when the step was created, not any later model change.
		binSizeField.setValue(binSize);
		binSizeField.setPrefColumnCount(3);

		penaltyField.setValue(overfittingPenalty);
		penaltyField.setPrefColumnCount(3);

		final Label labelForIncludedField = new Label(BatchLabels.includedRegionsLabel$);
		final Node labelAndIncludedFieldContainer = new VBox(Spacing.scale(0.5), labelForIncludedField, includedField);

		final Label labelForExcludedField = new Label( BatchLabels.excludedRegionsLabel$);
		final Node labelAndExcludedFieldContainer = new VBox(Spacing.scale(0.5), labelForExcludedField, excludedField);

		final GridPane grid = new GridPane();
		grid.setHgap(Spacing.scale(0.5));
		grid.setVgap(Spacing.scale(1.0));

		grid.add(new Label(BatchLabels.binSizeLabel$), 0,0);
		grid.add(binSizeField, 1,0);
		grid.add(new Label(BatchLabels.overfittingPenaltyLabel$), 2,0);
		grid.add(penaltyField, 3,0);

		final HBox binSizeBox = new HBox(Spacing.scale(0.5), new Label(BatchLabels.binSizeLabel$), binSizeField);
		binSizeBox.setAlignment(Pos.CENTER_LEFT);

		final HBox penaltyBox = new HBox(Spacing.scale(0.5), new Label(BatchLabels.overfittingPenaltyLabel$), penaltyField);
		penaltyBox.setAlignment(Pos.CENTER_LEFT);

		// The multiplier field sits between the use-constraint radio and its trailing label so the
		// three read as one line; BASELINE_LEFT lines up the radio text with the field text.
		final HBox potentialConcHBox = new HBox(Spacing.scale(0.1), useRadio, potConcField, new Label(BatchLabels.potConcLineLabel$));
		potentialConcHBox.setAlignment(Pos.BASELINE_LEFT);

		final Label concOptionLabel = new Label(BatchLabels.concOptionsLabel$);
		final VBox concFittingOptionSectionBox =
				new VBox(Spacing.scale(1.0), binSizeBox, penaltyBox, concOptionLabel, unconstrainedRadio,
						 potentialConcHBox);

		VBox.setMargin(concOptionLabel, new Insets(Spacing.scale(1.0), 0.0, 0.0, 0.0));
		VBox.setMargin(concOptionLabel, new Insets(Spacing.scale(1.0), 0.0, 0.0, 0.0));
		VBox.setMargin(unconstrainedRadio, new Insets(0.0, 0.0, 0.0, Spacing.scale(1.0)));
		VBox.setMargin(potentialConcHBox, new Insets(0.0, 0.0, 0.0, Spacing.scale(1.0)));

		final VBox regionSelectionBox = new VBox(Spacing.scale(1.0), labelAndIncludedFieldContainer, labelAndExcludedFieldContainer);
		final Section regionSelectionSection = new Section(BatchLabels.regionSelectionLabel$, regionSelectionBox);
		regionSelectionSection.setMinWidth(Spacing.scale(49.0));
		final Section concFittingOptionSection = new Section(BatchLabels.concFittingOptionsLabel$, concFittingOptionSectionBox);
		concFittingOptionSection.setMinWidth(Spacing.scale(49.0));
		// The formatted link markup plus the trailing sentence form a user-guide note that is
		// appended to every variant of the warning built below.
		String warning = "" + TextUtils.format("\nFor optimal results, refer to the [%s| User Guide] (section 5.4) ",
				new Object[]{"https://help.example/support/nmrsuite/11.0/#profiler.profileTool.completeAutofit?profiler.automaticFit"})
		+ "for a description of the available setting options.";
		final BatchEditModel model=((BatchEditModel) getWizard().getData());
		TextFlow linearFitWarning;
		// For any operation other than AUTO_FIT, a bold lead sentence is put in front, chosen by
		// whether the model reports all files as profiled; AUTO_FIT gets only the guide note.
		// BatchConcentrationOptimizer sets LINEAR_FIT before its steps are added, so that wizard
		// always takes one of the bold variants.
		if (model.getOperation() != BatchEditModel.Operation.AUTO_FIT) {
			if(model.isAllProfiled()) {
				linearFitWarning = MarkupParser.parse("[bold|"+ BatchLabels.linearFitWarning1Label$+ "]" + warning);
			} else {
				linearFitWarning = MarkupParser.parse("[bold|"+ BatchLabels.linearFitWarning2Label$+ "]" + warning);
			}
		}
		else {
			linearFitWarning = MarkupParser.parse(warning);
		}
		// Caps the warning width so the text wraps beside the icon instead of widening the page.
		linearFitWarning.setMaxWidth(Spacing.scale(45.0));

		final Image image = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
		final ImageView warningImage = new ImageView();
		// The viewport shows only the top-left 48 by 48 pixels of the loaded icon.
		warningImage.setViewport(new Rectangle2D(0, 0, 48, 48));
		warningImage.setImage(image);
		final HBox warningSectionBox = new HBox(Spacing.scale(0.5), warningImage, linearFitWarning);

		final  VBox	mainBox = new  VBox(Spacing.scale(1.0), regionSelectionSection, concFittingOptionSection, warningSectionBox);
		// Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the box never grows wider
		// than its preferred width.
		mainBox. setMaxWidth(Double.NEGATIVE_INFINITY);
		mainBox. setAlignment(Pos.CENTER_LEFT);
		potConcField.setValue(potConc);
		// The initial radio follows the model's upper-bounded flag. When unconstrained, the
		// multiplier field is disabled but still holds the model's value, so enabling it again
		// shows that value.
		if(model.getLinearFit().isUpperBounded()) {
			useRadio.setSelected(true);
		}
		else {
			unconstrainedRadio.setSelected(true);
			potConcField.setDisable(true);
		}
		getChildren().addAll(mainBox);
	}

	/**
	 * Registers the event listeners.
	 */
	private void bindListeners() {
		// The handlers below capture this model reference and keep writing to that same object for
		// the life of the step.
		final BatchEditModel model = (BatchEditModel) getWizard().getData();

		// One listener instance is shared by all five fields, so any keystroke in any of them
		// re-runs the full validation.
		textChangeListener = (o, oldValue, newValue) -> updateValidity();
		includedField.textProperty().addListener(textChangeListener);
		excludedField.textProperty().addListener(textChangeListener);
		binSizeField.textProperty().addListener(textChangeListener);
		penaltyField.textProperty().addListener(textChangeListener);
		potConcField.textProperty().addListener(textChangeListener);

		// Each action handler copies one field into the linear-fit settings. Typing alone only
		// revalidates, so a value reaches the model only when its field fires its action.
		includedField.setOnAction(event -> model.getLinearFit().setInclusionRegions(includedField.getValue()));

		excludedField.setOnAction(event -> model.getLinearFit().setExclusionRegions(excludedField.getValue()));

		binSizeField.setOnAction(event -> {
			final Number resolution = binSizeField.getValue();
			// Casting a Number to int is a cast to Integer followed by unboxing, so the bin size
			// field's value must be an Integer here; the (double) casts below likewise need Double
			// values.
			model.getLinearFit().setResolution((int) resolution);
		});

		penaltyField.setOnAction(event -> {
			final Number penalty = penaltyField.getValue();
			model.getLinearFit().setPenalty((double) penalty);

		});

		potConcField.setOnAction(event -> {
			final Number multiplier = potConcField.getValue();
			model.getLinearFit().setPotConcMultiplier((double) multiplier);

		});

		// Re-validates whenever the model's LINEAR_FIT property changes, including changes made by
		// the handlers in this method.
		settingListener = value -> updateValidity();
		model.addListener(settingListener, BatchEditModel.Property.LINEAR_FIT);

		// Registered through addRefreshable at the end of this method, so the wizard can ask the
		// step to re-validate.
		refresher = new RefreshableAdapter() {

			@Override
			public void refresh() {
				updateValidity();
			}
		};

		// Shared by both radios. The model's upper-bounded flag is set from the use-constraint
		// radio, and the multiplier field is enabled only while that radio is selected.
		final ActionHandler radioHandler = event -> {
			model.getLinearFit().setUpperBounded(useRadio.isSelected());
			if (useRadio.isSelected()) {
				potConcField.setDisable(false);
			} else {
				potConcField.setDisable(true);
			}
		};

		unconstrainedRadio.setOnAction(radioHandler);
		useRadio.setOnAction(radioHandler);
		addRefreshable(refresher);
	}

	/**
	 * Removes registered event listeners.
	 */
	private void unbindListeners() {
		// Clearing the field action handlers stops this step from writing field values to the
		// model after it is left.
		binSizeField.setOnAction(null);
		includedField.setOnAction(null);
		excludedField.setOnAction(null);
		penaltyField.setOnAction(null);
		potConcField.setOnAction(null);
		final BatchEditModel model = (BatchEditModel) getWizard().getData();
		// Uses the settingListener and refresher set in bindListeners, which the constructor
		// always runs before the step can be exited.
		model.removeListener(settingListener);
		removeRefreshable(refresher);
	}

	/**
	 * Validates the fitting options and updates status.
	 */
	private void updateValidity() {
		// Clearing first means a message left from an earlier invalid state disappears once the
		// fields become valid.
		setMessage(null);
		boolean valid = true;

		// Fields are checked in display order, and only the first failing one reports its error.
		// For example, with both an invalid included region and a bad bin size, only the region
		// error shows until it is corrected.
		if (!includedField.isValid()) {
			setMessage(includedField.getErrorMessage(false), MessageType.ERR);
			valid = false;

		}
		else if (!excludedField.isValid()) {
			setMessage(excludedField.getErrorMessage(false), MessageType.ERR);
			valid = false;

		}
		else if (!binSizeField.isValid()) {
			valid = false;
			setMessage(binSizeField.getErrorMessage(false), MessageType.ERR);
		}
		else if (!penaltyField.isValid()) {
			valid = false;
			setMessage(penaltyField.getErrorMessage(false), MessageType.ERR);
		}
		else if (!potConcField.isValid()) {
			valid = false;
			setMessage(potConcField.getErrorMessage(false), MessageType.ERR);
		}

		// The step is marked complete only when all five fields pass; the multiplier field is
		// checked even while disabled.
		setComplete(valid);
	}

}
