/*
 * Shows a two-choice wizard step that writes a zero-phase-only flag into the shared BaselineModel
 * and mirrors the flag back onto its radio buttons. Button clicks write the flag, and a model
 * listener on that property calls applySettings, which reselects both buttons from the model, so
 * the model decides what is shown. The constructor resets the flag to false before building the
 * layout and registering listeners. dispose lets the base class remove its listener first and then
 * removes this step's own.
 */
package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.batch.Messages;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.layout.Spacing;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * WizardStep for the Auto Phase settings.
 */
final class ApBaselineStep extends BaselineWizardStep
{
    private final RadioButton dualChoiceButton = new RadioButton(Messages.batchProcessWizApDualChoice$);
    private final RadioButton zeroOnlyButton = new RadioButton(Messages.batchProcessWizApZeroOnlyChoice$);

    /**
     * Listener for changes to the zero-phase-only setting.
     */
    private ChangeListener2 zeroPhaseOnlyListener;

    /**
     * Class constructor. See parent class for details.
     */
    ApBaselineStep(WizardContext parent)
    {
        super("apSettingsStep", parent, Messages.batchProcessWizApSummary$);
        ToggleGroup group = new ToggleGroup();
        // The shared ToggleGroup keeps the two buttons mutually exclusive, so exactly one of them
        // is selected after any click.
        group.getToggles().addAll(dualChoiceButton, zeroOnlyButton);
        ((BaselineModel) getWizard().getModel()).setZeroPhaseOnly(false);
        buildLayout();
        registerListeners();
    }

    /**
     * Cleans up listeners.
     */
    @Override
    protected void dispose()
    {
        super.dispose();
        unregisterListeners();
    }

    /**
     * Builds the step's layout.
     */
    private void buildLayout()
    {
        VBox content = new VBox(
                Spacing.scale(2),
                new Label(Messages.batchProcessWizApDescription$),
                dualChoiceButton,
                zeroOnlyButton);

        content.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        getChildren().add(content);

        // The selection is overwritten straight away by applySettings from the model value.
        dualChoiceButton.setSelected(true);
        applySettings();
    }

    /**
     * Registers listeners.
     */
    private void registerListeners()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();

        zeroPhaseOnlyListener = value ->
        {
            applySettings();
        };
        model.addListener(zeroPhaseOnlyListener, BaselineModel.Property.ZERO_PHASE_ONLY_);

        ActionHandler handler = event ->
        {
            // Both buttons share this handler and it reads only the zero-only button, so the flag
            // becomes true only when that button is the selected one.
            model.setZeroPhaseOnly(zeroOnlyButton.isSelected());
        };

        dualChoiceButton.setOnAction(handler);
        zeroOnlyButton.setOnAction(handler);
    }

    /**
     * Unregisters listeners.
     */
    private void unregisterListeners()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        // The listener removed here must be the same instance stored by registerListeners.
        model.removeListener(zeroPhaseOnlyListener);
        dualChoiceButton.setOnAction(null);
        zeroOnlyButton.setOnAction(null);
    }

    /**
     * Marks this step as complete.
     */
    private void markComplete()
    {
        setComplete(true);
    }

    /**
     * Sets the fields from the model.
     */
    @Override
    protected void applySettings()
    {
        // The base call sets completion from the wizard, then markComplete sets it to true, so
        // after every sync this step ends up complete.
        super.applySettings();
        BaselineModel model = ((BaselineModel) getWizard().getModel());
        dualChoiceButton.setSelected(!model.isZeroPhaseOnly());
        zeroOnlyButton.setSelected(model.isZeroPhaseOnly());
        markComplete();
    }

}
