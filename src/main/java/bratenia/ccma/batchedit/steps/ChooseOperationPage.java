/*
 * Lets the user pick one batch edit operation, star, pin, color, scale concentrations or clear,
 * and edit the color or scale factor it needs. The five radio buttons share one toggle group, so
 * only one can be selected at a time. Selecting a radio, choosing a color or committing a scale
 * value writes to the shared BatchEditModel. Model changes to the operation, color or scale call
 * refresh, which selects the matching radio, reloads the picker and the field, and revalidates the
 * scale. The step counts as complete unless scale is chosen and its value is missing, invalid or
 * exactly 1.0.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.common.ui.color.ColorPickerWrapper;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.application.AppConfig;
import bratenia.ccma.profiler2.Messages;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;

/**
 * All controls are created in the constructor before layout and binding, so every field can be
 * final.
 */
final class ChooseOperationPage extends WizardStep
{
    private final RadioButton starRadio;
    private final RadioButton pinRadio;
    private final RadioButton colorRadio;
    private final RadioButton scaleConcRadio;
    private final RadioButton clearRadio;
    private final ColorPickerWrapper customColorPicker;
    private final NumberField scaleField;
    private ChangeListener2 operationListener;
    /**
     * Kept so unbindEvents can remove this exact text listener from the scale field.
     */
    private ChangeListener<String> scaleTextListener;




    /**
     * Constructor
     *
     * @param   wizard
     */
    public ChooseOperationPage(Wizard wizard)
    {
        super("chooseOperation", wizard, Messages.batchEditWiz2Summary$);

        starRadio = new RadioButton(Messages.batchEditWiz2starCheckbox$);
        pinRadio = new RadioButton(Messages.batchEditWiz2PinCheckbox$);
        colorRadio = new RadioButton(Messages.batchEditWiz2colorCheckbox$);
        scaleConcRadio = new RadioButton(Messages.batchEditWiz2scaleConcCheckbox$);
        clearRadio = new RadioButton(Messages.batchEditWiz2clearCheckbox$);
        customColorPicker = new ColorPickerWrapper();

        // The toggle group makes the radios mutually exclusive, which the handler's first-match
        // chain relies on.
        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(starRadio, pinRadio, colorRadio, scaleConcRadio, clearRadio);

        // The allowed scale values come from the shared application range, so out-of-range entries
        // make the field report an error.
        NumericRange scaleRange = AppConfig.SCALE_RANGE;
        scaleField = new NumberField(scaleRange);

        buildLayout();

        bindEvents();

        // Syncs the controls to the model's current operation; this throws if the model holds an
        // operation this page does not offer.
        refresh();
    }




    /** {@inheritDoc} */
    @Override
    protected void onDispose() {
        unbindEvents();
    }




    private void buildLayout()
    {
        // The color picker and the scale field are enabled only while their own radio is selected.
        customColorPicker.disableProperty().bind(Bindings.not(colorRadio.selectedProperty()));
        scaleField.disableProperty().bind(Bindings.not(scaleConcRadio.selectedProperty()));

        GridPane operationsBox = new GridPane();
        operationsBox.setHgap(Spacing.scale(3));
        operationsBox.setVgap(Spacing.scale(2));

        // Fixes each of the three rows to the same scaled height so the two columns line up.
        RowConstraints row0 = new RowConstraints(Spacing.scale(2));
        RowConstraints row1 = new RowConstraints(Spacing.scale(2));
        RowConstraints row2 = new RowConstraints(Spacing.scale(2));
        operationsBox.getRowConstraints().addAll(row0, row1, row2);

        // Column 0 holds star, pin and color, and column 1 holds scale and clear.
        operationsBox.add(starRadio, 0, 0);

        HBox colorBox = new HBox(Spacing.scale(1), colorRadio, customColorPicker);
        colorBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        colorBox.setAlignment(Pos.CENTER_LEFT);

        operationsBox.add(pinRadio, 0, 1);
        operationsBox.add(colorBox, 0, 2);

        HBox scaleBox = new HBox(
            Spacing.scale(1),
            scaleConcRadio,
            scaleField);
        scaleField.setPrefColumnCount(5);
        scaleBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        // Baseline alignment lines up the radio text with the text inside the scale field.
        scaleBox.setAlignment(Pos.BASELINE_LEFT);

        operationsBox.add(scaleBox, 1, 0);
        operationsBox.add(clearRadio, 1, 1);
        operationsBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        operationsBox.setPadding(new Insets(0, 0, 0, Spacing.scale(1)));

        getChildren().add(operationsBox);
    }




    /**
     * Adds event listeners.
     */
    private void bindEvents()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();

        // Push the selected operation to the model
        ActionHandler handler = event -> {
            // Picks the first selected radio in order, falling back to CLEAR, e.g. clicking the
            // pin radio yields PIN because star is then deselected.
            BatchEditModel.Operation operation = null;
            if (starRadio.isSelected())
                operation = BatchEditModel.Operation.STAR;

            else if (pinRadio.isSelected())
                operation = BatchEditModel.Operation.PIN;

            else if (colorRadio.isSelected())
                operation = BatchEditModel.Operation.COLOR;

            else if (scaleConcRadio.isSelected())
                operation = BatchEditModel.Operation.SCALE_CONC;

            else
                operation = BatchEditModel.Operation.CLEAR;

            model.setOperation(operation);
        };

        // Every radio shares one handler, so any click recomputes the operation from the whole
        // group.
        starRadio.setOnAction(handler);
        pinRadio.setOnAction(handler);
        colorRadio.setOnAction(handler);
        scaleConcRadio.setOnAction(handler);
        clearRadio.setOnAction(handler);

        // Writes the chosen color to the model as soon as the picker fires its action.
        customColorPicker.getPicker().setOnAction(
            event -> model.setCustomColor(customColorPicker.getPicker().getColor()));

        // Revalidates on each edit, while the model only receives the value when the field fires
        // its action.
        scaleTextListener =
            (obs, oldVal, newVal) -> validateScale();
        scaleField.textProperty().addListener(scaleTextListener);
        scaleField.setOnAction(
            event -> model.setScaleAmount(scaleField.getValue().doubleValue()));

        // Make sure we watch for model changes
        operationListener = property -> refresh();
        // One listener covers the three model properties this page shows, so any of them triggers
        // a full refresh.
        model.addListener(
            operationListener,
            BatchEditModel.Property.EDIT_OPERATION,
            BatchEditModel.Property.CUSTOM_COLOR,
            BatchEditModel.Property.SCALE_AMOUNT);
    }




    /**
     * Remove event listeners.
     */
    private void unbindEvents()
    {
        starRadio.setOnAction(null);
        pinRadio.setOnAction(null);
        colorRadio.setOnAction(null);
        scaleConcRadio.setOnAction(null);
        clearRadio.setOnAction(null);

        customColorPicker.getPicker().setOnAction(null);
        // Removes the same listener instance added in bindEvents.
        scaleField.textProperty().removeListener(scaleTextListener);
        scaleField.setOnAction(null);

        ((BatchEditModel) getWizard().getModel()).removeListener(operationListener);
    }




    /**
     * Validate the scale value entered by the user.  If it is incorrect, update the
     * validation panel with an error message.  If it is correct, or another operation
     * that ignores the scale is chosen, clear the validation panel.
     */
    private void validateScale()
    {
        // A null value means the field text could not be read as a number.
        Number number = scaleField.getValue();

        boolean valid = (number != null);
        // When scale is not the chosen operation, the scale value is ignored and any message is
        // cleared.
        if (!scaleConcRadio.isSelected()) {
            setMessage(null);
            valid = true;
        } else if (valid) {
            // A factor of exactly 1.0 is rejected with its own message, e.g. 1.0 fails while 1.5
            // passes if it is within range.
            if (number.doubleValue() == 1.0) {
                setMessage(Messages.batchEditWiz2NeutralScaleMsg$, MessageType.ERR);
                valid = false;
            } else {
                setMessage(null);
            }
        } else {
            // For an empty or unreadable entry, the field's own error text is shown.
            setMessage(scaleField.getErrorMessage(false), MessageType.ERR);
        }

        setComplete(valid);
    }




    /**
     * Synchronizes the UI with the model.
     */
    private void refresh()
    {
        // Reads the operation, color and scale from the model and pushes them into the controls.
        BatchEditModel model = (BatchEditModel) getWizard().getModel();

        ToggleButton radio = null;
        // Only the five operations shown on this page map to a radio; every other case throws
        // UnsupportedOperationException.
        switch (model.getOperation()) {
            case AUTO_FIT:
                throw new UnsupportedOperationException();
            case SNAP_COMPOUNDS:
                throw new UnsupportedOperationException();
            case LEGACYAUTO_FIT:
                throw new UnsupportedOperationException();
            case STAR:
                radio = starRadio;
                break;
            case PIN:
                radio = pinRadio;
                break;
            case COLOR:
                radio = colorRadio;
                break;
            case SCALE_CONC:
                radio = scaleConcRadio;
                break;
            case CLEAR:
                radio = clearRadio;
                break;
            case IMPORT_PROFILE:
                throw new UnsupportedOperationException();
            case LINEAR_FIT:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
        // Setting the selection programmatically does not fire the radio's action, so this does
        // not write back to the model.
        radio.setSelected(true);

        customColorPicker.getPicker().setColor(model.getCustomColor());
        scaleField.setValue(Double.valueOf(model.getScaleAmount()));
        // Runs after the scale value is loaded, so the message and completion state reflect the
        // model's current values.
        validateScale();
    }
}
