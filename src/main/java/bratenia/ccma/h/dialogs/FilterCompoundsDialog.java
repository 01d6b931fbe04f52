/*
 * Asks for either a ppm range or a single ppm value and returns it as a Range. Two radio buttons
 * in one toggle group switch between a range slider and a number field, each disabled while the
 * other mode is selected. On opening, current dataset text that starts with "@" is parsed into a
 * preselected value. The OK button is enabled only when the active field has a value that differs
 * from that initial one. OK yields the range, or a zero-width range for a single value, and cancel
 * yields a null result.
 */
package bratenia.ccma.h.dialogs;

import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.controls.fields.RangeSlider;
import bratenia.ccma.common.ui.controls.fields.RangeStyle;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.data.Dataset;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.application.AppConfig;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.FileUtils;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * The "Filter compounds" dialog lets the user filter compounds by a single chemical shift or by a ppm range.
 * The OK button closes the dialog with the chosen range as its result.
 */
public final class FilterCompoundsDialog extends BaseDialog
    {
    private final BatchContext owner;
    private RadioButton singleRadio;
    private RadioButton multiRadio;
    private NumberField singleField;
    private RangeSlider multiField;
    /**
     * Holds a Number, a Range, or null as parsed from the dataset text; updateState compares
     * against it to decide whether OK is enabled.
     */
    private Object initialValue = null;
    /**
     * Kept in a field so the same listener instance can be removed from both text properties in
     * removeListeners.
     */
    private ChangeListener<String> valueListener;

    public FilterCompoundsDialog(BatchContext owner)
        {
        super(owner.getOwnerWindow(), Messages.filterCompoundsDialogTitle$, null, true, true);
        Preconditions.checkNotNull(owner);
        this.owner = owner;
        }

    /**
     * Cleans up when the dialog is closed.
     */
    @Override
    protected void onClose()
        {
        // Detaches the radio handlers and the value listener added in createContent before the
        // base class closes the dialog.
        removeListeners();
        super.onClose();
        }

    /**
     * Adds event listeners.
     */
    private void addListeners()
        {
        // Shared by both radio buttons: re-evaluates OK and validation, then moves focus to the
        // field that the selection just enabled.
        ActionHandler action = event ->
            {
            updateState();
            if (multiRadio.isSelected())
                {
                multiField.requestFocus();
                }
            else
                {
                singleField.requestFocus();
                }
            };

        singleRadio.setOnAction(action);
        multiRadio.setOnAction(action);
        valueListener = (observable, oldValue, newValue) -> updateState();
        singleField.textProperty().addListener(valueListener);
        multiField.rangeTextProperty().addListener(valueListener);
        }

    /**
     * Remove event listeners.
     */
    private void removeListeners()
        {
        singleRadio.setOnAction(null);
        multiRadio.setOnAction(null);
        singleField.textProperty().removeListener(valueListener);
        multiField.rangeTextProperty().removeListener(valueListener);
        }

    /**
     * Builds the dialog content and preselects the value parsed from the dataset text.
     */
    @Override
    protected Region createContent()
        {
        singleRadio = new RadioButton(Messages.filterCompoundsDialogSingleLabel$);
        multiRadio = new RadioButton(Messages.filterCompoundsDialogMultiLabel$);

        // Fields
        singleField = new NumberField(AppConfig.PPM_FORMAT);
        multiField = new RangeSlider(AppConfig.PPM_FORMAT, 0.01);

        singleRadio.setToggleGroup(new ToggleGroup());
        multiRadio.setToggleGroup(singleRadio.getToggleGroup());
        // Each field's disabled state is bound to the other radio, so once a radio is selected
        // only its own field is editable.
        multiField.disableProperty().bind(singleRadio.selectedProperty());
        // Both fields are marked optional and start with no value; updateState keeps OK disabled
        // until the active one has a value.
        multiField.optionalProperty().set(true);
        multiField.setValue(null);
        multiField.setRangeStyle(RangeStyle.DEFAULT);
        singleField.disableProperty().bind(multiRadio.selectedProperty());
        singleField.optionalProperty().set(true);
        singleField.setValue(null);
        singleField.setMaxWidth(Double.NEGATIVE_INFINITY);

        GridPane pane = new GridPane();
        pane.setHgap(Spacing.scale(0.5));
        pane.setVgap(Spacing.scale(1.0));
        pane.add(multiRadio, 0, 0);
        pane.add(multiField, 1, 0);
        pane.add(new Label(Messages.filterCompoundsDialogPpmLabel$), 2, 0);
        pane.add(singleRadio, 0, 1);

        HBox box = new HBox(pane.getHgap(), singleField, new Label(Messages.filterCompoundsDialogPpmLabel$));
        box.setAlignment(Pos.BASELINE_LEFT);
        pane.add(box, 1, 1, 2, 1);
        pane.setMaxWidth(Double.NEGATIVE_INFINITY);

        TextFlow flow = MarkupParser.parse(Messages.filterCompoundsDialogText1$);
        flow.setMaxWidth(Spacing.scale(33.0));
        Label label = new Label(Messages.filterCompoundsDialogText2$);
        VBox.setMargin(label, new Insets(Spacing.scale(1.0), 0.0, Spacing.scale(0.5), Spacing.scale(1.0)));
        label.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(pane, new Insets(0.0, 0.0, Spacing.scale(1.0), Spacing.scale(2.0)));
        VBox content = new VBox(Spacing.scale(1.0), label, pane, new Section(flow));
        content.setAlignment(Pos.CENTER);

        initialValue = parseInitialValue();

        // A parsed value that fails the field's validation is dropped, leaving the matching radio
        // selected with an empty field; with nothing parsed, range mode is the default.
        if (initialValue instanceof Number)
            {
            singleRadio.setSelected(true);
            singleField.setValue(initialValue);
            if (!singleField.getValidation().isValid())
                {
                singleField.setValue(null);
                }
            }
        else if (initialValue instanceof Range)
            {
            multiRadio.setSelected(true);
            multiField.setValue(Range.class.cast(initialValue));
            if (!multiField.getValidation().isValid())
                {
                multiField.setValue(null);
                }
            }
        else
            {
            multiRadio.setSelected(true);
            }

        // Listeners are attached only after the preselection, so the setValue calls above do not
        // fire updateState; it runs once here instead.
        addListeners();
        updateState();
        (singleRadio.isSelected() ? singleField : multiField).requestFocus();
        return content;
        }

    /**
     * Parses the initial value from the dataset text.
     * A text of the form "@ start [... stop]" gives a single ppm value or a ppm range.
     *
     * @return The initial value or null if it is invalid.
     */
    private Object parseInitialValue()
        {
        Object retVal;

        Dataset dataset = owner.getCompoundView().getDataset();
        String text = (dataset == null ? null : dataset.getText());
        // No dataset or no text gives null, which leaves range mode selected with empty fields.
        if (text == null)
            {
            retVal = null;
            }
        else
            {
            text = text.trim();
            if (text.startsWith("@"))
                {
                // Every "@" is removed and whitespace runs collapse to single spaces; e.g. "@  1.2
                // 3.4" becomes "1.2 3.4", so firstSpace and lastSpace are both 3.
                text = text.replaceAll("@", "").trim().replaceAll("\\s+", " ");
                int firstSpace = text.indexOf(' ');
                int lastSpace = text.lastIndexOf(' ');
                // Both indices are -1 together, meaning a single token such as "2.5", parsed as a
                // Double; an empty remainder fails to parse and yields null.
                if (firstSpace == -1 || lastSpace == -1)
                    {
                    try
                        {
                        retVal = Double.valueOf(text);  // Just a start value
                        }
                    catch (Throwable ignore)
                        {
                        retVal = null;
                        }
                    }
                else
                    {
                    try
                        {
                        // Only the first and last tokens count: "1.0 x 2.0" gives Range(1.0, 2.0)
                        // and the middle token is ignored.
                        String startStr = text.substring(0, firstSpace);
                        String stopStr = text.substring(lastSpace + 1);
                        Range r = new Range(Double.valueOf(startStr), Double.valueOf(stopStr));
                        // A zero-width range such as "3.0 3.0" collapses to its center, 3.0, so
                        // the dialog opens in single-value mode.
                        if (r.width() == 0.0)
                            {
                            retVal = r.getCenter();
                            }
                        else
                            {
                            retVal = r;
                            }
                        }
                    catch (Throwable ignore)
                        {
                        retVal = null;
                        }
                    }
                }
            else
                {
                // Text not starting with "@" carries no preset value.
                retVal = null;
                }
            }

        return retVal;
        }

    /**
     * Handles dialog OK and Cancel commands.
     */
    @Override
    protected void handleButton(ButtonBase button)
        {
        if (button == getOkButton())
            {
            // Result is always a range; a single value becomes an empty range
            Range returnValue;
            if (multiRadio.isSelected())
                {
                returnValue = multiField.getValue();
                }
            else
                {
                // OK is disabled while the active field is empty, so getValue() is non-null here;
                // e.g. 2.5 becomes Range(2.5, 2.5).
                double v = singleField.getValue().doubleValue();
                returnValue = new Range(v, v);
                }

            assert returnValue != null;
            setResult(returnValue);
            setCancelled(false);
            }
        else
            {
            // Reset
            setResult(null);
            // Any other button cancels with a null result.
            setCancelled(true);
            }
        }

    /**
     * Updates UI state.
     */
    private void updateState()
        {
        boolean isMulti = multiRadio.isSelected();
        Object value = (isMulti ? multiField.getValue() : singleField.getValue());
        // Example: opened with 2.5 preset and the field still reading 2.5, OK stays disabled;
        // typing 2.6 enables it.
        boolean isDirty = (value != null) && !FileUtils.equal(initialValue, value);
        getOkButton().setDisable(!isDirty);

        ValidationPanel panel = getValidationPanel();
        // The validation panel reflects only the active field, so an invalid entry in the disabled
        // field shows no error.
        if (isMulti)
            {
            if (multiField.isValid())
                {
                panel.clear();
                }
            else
                {
                panel.show(multiField.getErrorMessage(false), ValidationPanel.MessageType.ERR);
                }
            }
        else if (singleField.isValid())
            {
            panel.clear();
            }
        else
            {
            panel.show(singleField.getErrorMessage(false), ValidationPanel.MessageType.ERR);
            }
        }
    }
