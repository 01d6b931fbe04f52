/*
 * Lets the user choose how spectral alignment treats the batch project's selected compound
 * cluster. One option relies on the cluster's predicted position, which this step records as a
 * null spectral alignment in the shared BatchEditModel. The other pins the cluster to a fixed PPM
 * value typed into a number field. The predicted position is read from the project at construction
 * and also seeds the PPM field. The radio handler and the field's action handler write to the
 * model, and validation looks at the PPM field only while the fixed option is chosen.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.core.ui.control.event.ActionHandler;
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

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard step to configure Spectral alignment
 */
final class SpectralAlignmentSetting extends WizardStep {
	/** Word Wrap text width */
	private final int textWrapWidth = 100;

	/** The predicted cluster PPM */
	private final double predictedPpm;

	/** User choices - Align or Specify */
	private final RadioButton alignedRadio =
			new RadioButton(TextUtils.wrapText("appears at its predicted location (based on pH) and no transform is required when profiling this cluster",
					textWrapWidth, 10));
	/** User choice - Radio Button to specoify Fixed PPM */
	private final RadioButton fixedPpmRadio = new RadioButton("always appears at ");

	/** The ppm value */
	private NumberField ppmField;

	/** The compound name */
	private final String clusterName;

	/** Change Listener for Wizard Model. */
	private ChangeListener2 settingListener;

	/** The Refresher. */
	private Refreshable refresher;

	/** The Text Field Change Listener. */
	private ChangeListener<String> textChangeListener;

	/**
	 * Instantiates a new spectral alignment setting step.
	 *
	 * @param batchContext the batch context
	 * @param owner        the owner
	 */
	public SpectralAlignmentSetting(final BatchContext batchContext, final Wizard owner) {
		super("spectral alignment setting", owner, "Spectral alignment Setup.");

		Preconditions.checkNotNull(batchContext);
		// The project must supply a compound and a cluster. The compound's name labels the texts
		// below, and its cluster position at the cluster's index becomes the predicted PPM.
		final Compound compound = batchContext.getProject().getCompound();
		final ClusterEntry cluster = batchContext.getProject().getCluster();
		clusterName = compound.getName();
		predictedPpm = compound.getClusterPosition(cluster.getIndex());

		final ToggleGroup sourceGroup = new ToggleGroup();
		// Makes the two choices mutually exclusive; buildControls selects the aligned one at the
		// start.
		sourceGroup.getToggles().addAll(alignedRadio, fixedPpmRadio);

		// Controls first, then listeners on them, then a validity check that sets the step's
		// initial completeness.
		buildControls();
		bindListeners();
		updateValidity();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onExit() {
		// Removes the PPM action handler, model listener and refresher when the step is left.
		unbindListeners();
	}

	/**
	 * builds controls to show configurable widgets and labels
	 */
	private void buildControls() {
		// Both bounds are infinite; the two remaining arguments are passed as given.
		final NumericRange ppmRange = NumericRange.of(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 3, 7);
		ppmField = new NumberField(ppmRange);
		ppmField.setPrefColumnCount(7);
		ppmField.setAlignment(Pos.CENTER);

		// The trailing " PPM" label keeps the fixed-position radio, its value and the unit on one
		// line.
		final HBox ppmRow = new HBox(Spacing.scale(0.1), fixedPpmRadio, ppmField, new Label(" PPM"));
		ppmRow.setAlignment(Pos.BASELINE_LEFT);

		final Label alignmentTypeLabel =
				new Label(TextUtils.wrapText("Perform alignment so that the selected " + clusterName + " cluster", textWrapWidth, 5));
		final VBox alignmentType = new VBox(Spacing.scale(1.0), alignmentTypeLabel, alignedRadio, ppmRow);

		VBox.setMargin(alignmentTypeLabel, new Insets(Spacing.scale(1.0), 0.0, 0.0, 0.0));
		VBox.setMargin(alignedRadio, new Insets(0.0, 0.0, 0.0, Spacing.scale(1.0)));
		VBox.setMargin(ppmRow, new Insets(0.0, 0.0, 0.0, Spacing.scale(1.0)));

		final Section spectralAlignOptionSection = new Section("Spectral alignment options", alignmentType);
		spectralAlignOptionSection.setMinWidth(Spacing.scale(49.0));

		// Each paragraph is wrapped on its own with textWrapWidth before markup parsing, and the
		// two are joined by a blank line.
		final TextFlow warningText = MarkupParser.parse(TextUtils.wrapText("This tool will modify the PPM axis in the choosen spectra by shifting the CSI peak.  "
				+ "You must make sure that the CSI has been properly set and fit in Processor for all the choosen spectra before using this tool.  "
				+ "Any future calibration of the CSI in Processor will result in the PPM axis to revert to its original calibration.",
				textWrapWidth, 10) + "\n\n" + TextUtils.wrapText("Spectral alignment will be skipped for spectra in which " + clusterName + " is not profiled.",
						textWrapWidth, 10));
		warningText.setMaxWidth(Spacing.scale(45.0));

		final Image image = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
		final ImageView spectralAlignWarning = new ImageView();
		// Shows only the top-left 48 by 48 pixels of the icon.
		spectralAlignWarning.setViewport(new Rectangle2D(0, 0, 48, 48));
		spectralAlignWarning.setImage(image);
		final HBox warning = new HBox(Spacing.scale(0.5), spectralAlignWarning, warningText);

		final VBox mainBox = new VBox(Spacing.scale(4.0), spectralAlignOptionSection, warning);
		// NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, which keeps the box at its
		// preferred width.
		mainBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		mainBox.setAlignment(Pos.CENTER_LEFT);

		// set initial values after instantiating widgets
		ppmField.setValue(predictedPpm);
		// The page always opens on the aligned choice with the field disabled, whatever spectral
		// alignment the model already holds. The model is not written until a radio or the field
		// fires its action.
		alignedRadio.setSelected(true);
		ppmField.setDisable(true);
		getChildren().addAll(mainBox);
	}

	/**
	 * Registers the event listeners.
	 */
	private void bindListeners() {
		// All handlers below capture this one model reference.
		final BatchEditModel model = (BatchEditModel) getWizard().getData();

		// With this listener we are telling the user when ppmField has invalid value
		textChangeListener = (o, oldValue, newValue) -> updateValidity();
		ppmField.textProperty().addListener(textChangeListener);

		// When new value added to ppmField it will update spectralalignment model property
		ppmField.setOnAction(event -> model.setSpectralAlignment(ppmField.getValue().doubleValue()));

		// Update the Validity when model spectralalignment property changed
		settingListener = value -> updateValidity();
		// Re-validates whenever the model's SPECTRAL_ALIGNMENT property changes, including writes
		// made by the handlers in this method.
		model.addListener(settingListener, BatchEditModel.Property.SPECTRAL_ALIGNMENT);

		// Registered through addRefreshable below, so the wizard can trigger a re-validation.
		refresher = new RefreshableAdapter() {

			@Override
			public void refresh() {
				updateValidity();
			}
		};

		// activate fixedpmmfield and update spectral align property when radio is selected otherwise disable it
		final ActionHandler radioHandler = event -> {
			// Choosing the fixed option stores the field's current value at once, and that value
			// is predictedPpm unless it was edited. For example, a cluster predicted at 3.5 is
			// stored as 3.5 straight away.
			if (fixedPpmRadio.isSelected()) {
				ppmField.setDisable(false);
				model.setSpectralAlignment(ppmField.getValue().doubleValue());

			} else {
				ppmField.setDisable(true);
				// Null in the model is how this step records the aligned choice.
				model.setSpectralAlignment(null);
			}
		};
		alignedRadio.setOnAction(radioHandler);
		fixedPpmRadio.setOnAction(radioHandler);
		addRefreshable(refresher);
	}

	/**
	 * Removes registered event listeners.
	 */
	private void unbindListeners() {
		// Uses the settingListener and refresher fields set in bindListeners, so bindListeners
		// must have run first, as the constructor ensures.
		ppmField.setOnAction(null);
		final BatchEditModel model = (BatchEditModel) getWizard().getData();
		model.removeListener(settingListener);
		removeRefreshable(refresher);
	}

	/**
	 * Validates Spectral align setting and updates status.
	 */
	private void updateValidity() {
		// Clears any earlier error before re-checking.
		setMessage(null);
		boolean valid = true;
		// The PPM field is validated only while the fixed option is selected. An invalid entry
		// left in the disabled field therefore does not block completion under the aligned choice.
		if (fixedPpmRadio.isSelected() && !ppmField.isValid()) {
			valid = false;
			setMessage(ppmField.getErrorMessage(false), MessageType.ERR);
		}
		setComplete(valid);

	}
}
