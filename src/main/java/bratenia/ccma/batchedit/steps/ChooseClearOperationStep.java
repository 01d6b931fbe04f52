/*
 * Lets the user pick which parts of the selected spectra a batch clear will remove: either every
 * target, or any mix of fit, stars, pins and colours. One action handler shared by all six
 * controls rebuilds the target set from the control states and stores it in the shared
 * BatchEditModel. A model listener then calls updateState, which mirrors the model back onto the
 * checkboxes and sets the step's availability, message and completeness. The step is offered only
 * while the model's operation is CLEAR, and it is complete only while at least one target is
 * chosen.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.components.ValidationPanel.Message;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.profiler2.Messages;

import java.util.EnumSet;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * Step to choose fit clear target.
 */
final class ChooseClearOperationStep extends WizardStep
{
    private final RadioButton clearAllChoice;
    private final RadioButton clearOnlyChoice;
    /**
     * Each checkbox maps to one ClearTarget and is read only when the handler's event does not
     * come from clearAllChoice.
     */
    private final CheckBox clearFitCheckbox;
    private final CheckBox clearStarsCheckbox;
    private final CheckBox clearPinsCheckbox;
    private final CheckBox clearColorsCheckbox;
    /**
     * Kept in a field so unbindListeners can remove the same instance that was added.
     */
    private ChangeListener2 operationListener;

    public ChooseClearOperationStep(final Wizard parent)
    {
        super("chooseClearOperation", parent, // NON-NLS
                Messages.batchEditWiz2aSummary$);

        this.clearAllChoice = new RadioButton(Messages.batchEditWiz2aClearAllChoice$);
        this.clearOnlyChoice = new RadioButton(Messages.batchEditWiz2aClearOnlyChoice$);

        this.clearFitCheckbox = new CheckBox(Messages.batchEditWiz2aClearFitCheckbox$);
        this.clearStarsCheckbox = new CheckBox(Messages.batchEditWiz2aClearStarsCheckbox$);
        this.clearPinsCheckbox = new CheckBox(Messages.batchEditWiz2aClearPinsCheckbox$);
        this.clearColorsCheckbox = new CheckBox(Messages.batchEditWiz2aClearColorsCheckbox$);

        // No radio button is selected yet, so this first updateState leaves the checkboxes alone
        // and only sets availability, message and completeness from the model's current set.
        this.buildLayout();
        this.bindListeners();
        this.updateState();

        // The group is formed only after the handler is attached, so fire() selects the unselected
        // clearAllChoice and raises an ActionEvent. The handler then stores all four targets, and
        // the step starts out complete.
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(this.clearAllChoice, this.clearOnlyChoice);
        this.clearAllChoice.fire();
    }

    @Override
    protected void onExit()
    {
        // Detaches the control handlers and the model listener so later model changes no longer
        // reach this step.
        this.unbindListeners();
    }

    //----------------------------------------------------------------
    // GUI SETUP
    //----------------------------------------------------------------
    private void buildLayout()
    {
        // The binding greys out the checkboxes whenever clearAllChoice is selected; selecting
        // clearOnlyChoice enables them again with whatever ticks they last held.
        this.clearFitCheckbox.disableProperty().bind(this.clearAllChoice.selectedProperty());
        this.clearStarsCheckbox.disableProperty().bind(this.clearAllChoice.selectedProperty());
        this.clearPinsCheckbox.disableProperty().bind(this.clearAllChoice.selectedProperty());
        this.clearColorsCheckbox.disableProperty().bind(this.clearAllChoice.selectedProperty());
        
        final TilePane tiles = new TilePane(Spacing.scale(2.0), Spacing.scale(1.),
                                            this.clearFitCheckbox, this.clearStarsCheckbox,
                                            this.clearPinsCheckbox, this.clearColorsCheckbox);
        tiles.setTileAlignment(Pos.BASELINE_LEFT);
        // With two preferred columns the four boxes form a 2x2 grid: fit and stars on the first
        // row, pins and colours on the second.
        tiles.setPrefColumns(2);

        final VBox radioLayout = new VBox(Spacing.scale(3.0), this.clearAllChoice, new HBox(Spacing.scale(2.0),
                                                                                         this.clearOnlyChoice,
                                                                                         tiles));
        radioLayout.setAlignment(Pos.BASELINE_LEFT);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the box never grows beyond its
        // preferred size inside the step.
        radioLayout.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        this.getChildren().add(radioLayout);
    }

    private void bindListeners()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();
        
        // The set is rebuilt from scratch on every event rather than toggling a single entry, so
        // the model always matches the full state of the controls.
        final ActionHandler actionHandler = event ->
        {
            final EnumSet<BatchEditModel.ClearTarget> set = EnumSet.noneOf(BatchEditModel.ClearTarget.class);
            // Only an event from clearAllChoice yields every target. Example: the first switch to
            // clearOnlyChoice with no boxes ticked yields an empty set, so the step shows an error
            // and becomes incomplete.
            if (event.getSource() == this.clearAllChoice && this.clearAllChoice.isSelected())
            {
                set.addAll(EnumSet.allOf(BatchEditModel.ClearTarget.class));
            }
            else
            {
                if (this.clearFitCheckbox.isSelected())
                {
                    set.add(BatchEditModel.ClearTarget.FIT);
                }
                if (this.clearStarsCheckbox.isSelected())
                {
                    set.add(BatchEditModel.ClearTarget.STAR);
                }
                if (this.clearPinsCheckbox.isSelected())
                {
                    set.add(BatchEditModel.ClearTarget.PIN);
                }
                if (this.clearColorsCheckbox.isSelected())
                {
                    set.add(BatchEditModel.ClearTarget.COLOR);
                }
            }
            model.setClearOperations(set);
            this.updateState();
        };
        this.clearAllChoice.setOnAction(actionHandler);
        this.clearOnlyChoice.setOnAction(actionHandler);
        this.clearFitCheckbox.setOnAction(actionHandler);
        this.clearStarsCheckbox.setOnAction(actionHandler);
        this.clearPinsCheckbox.setOnAction(actionHandler);
        this.clearColorsCheckbox.setOnAction(actionHandler);
        
        // Listening to EDIT_OPERATION as well means availability follows the chosen operation, not
        // only the target set.
        this.operationListener = (changed) -> this.updateState();
        model.addListener(this.operationListener,
                          BatchEditModel.Property.CLEAR_OPERATIONS,
                          BatchEditModel.Property.EDIT_OPERATION);
    }

    private void unbindListeners()
    {
        this.clearAllChoice.setOnAction(null);
        this.clearOnlyChoice.setOnAction(null);
        this.clearFitCheckbox.setOnAction(null);
        this.clearStarsCheckbox.setOnAction(null);
        this.clearPinsCheckbox.setOnAction(null);
        this.clearColorsCheckbox.setOnAction(null);

        final BatchEditModel model = (BatchEditModel) this.getModel().getData();
        model.removeListener(this.operationListener);
    }

    private void updateState()
    {
        final BatchEditModel model = (BatchEditModel) this.getModel().getData();

        // When the model's operation is anything other than CLEAR, the step is marked unavailable.
        this.setAvailable(model.getOperation() == BatchEditModel.Operation.CLEAR);

        final EnumSet<BatchEditModel.ClearTarget> clearSet = model.getClearOperations();

        // Checkboxes mirror the model only in clear-only mode; in clear-all mode they keep their
        // earlier ticks, so returning to clear-only restores that earlier selection.
        if (this.clearOnlyChoice.isSelected())
        {
            this.clearFitCheckbox.setSelected(clearSet.contains(BatchEditModel.ClearTarget.FIT));
            this.clearStarsCheckbox.setSelected(clearSet.contains(BatchEditModel.ClearTarget.STAR));
            this.clearPinsCheckbox.setSelected(clearSet.contains(BatchEditModel.ClearTarget.PIN));
            this.clearColorsCheckbox.setSelected(clearSet.contains(BatchEditModel.ClearTarget.COLOR));
        }

        // A null message clears any earlier error once the set is non-empty again.
        Message message = null;
        if (clearSet.isEmpty())
        {
            message = new Message(Messages.batchEditWiz2aNoClearOpsMsg$, MessageType.ERR);
        }
        this.setMessage(message);
        this.setComplete(!clearSet.isEmpty());
    }
}
