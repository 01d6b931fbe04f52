package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;

/**
 * Base WizardStep for the batch baseline settings.
 */
abstract class BaselineWizardStep extends WizardStep
{
    private ChangeListener2 stepListener;

    /**
     * Class constructor. See parent class for details.
     */
    protected BaselineWizardStep(String id, Wizard parent, String summary)
    {
        super(id, parent, summary);
        // The listener calls the subclass's overridden applySettings, so every step refreshes when
        // the processing steps change.
        registerListener();
    }

    /**
     * Cleans up listeners.
     */
    @Override
    protected void dispose()
    {
        // Only the processing-steps listener is removed here. Subclasses remove their own
        // listeners after calling this.
        unregisterListener();
    }

    /**
     * Registers listeners.
     */
    private void registerListener()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        stepListener = value ->
        {
            applySettings();
        };

        model.addListener(stepListener, BaselineModel.Property.PROCESSING_STEPS);
    }

    /**
     * Unregisters listeners.
     */
    private void unregisterListener()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        model.removeListener(stepListener);
    }

    /**
     * Updates the completion state of this step from the wizard.
     */
    protected void applySettings()
    {
        // The wizard must be a WizardContext. Completion is looked up by this step's id.
        setComplete(((WizardContext) getWizard()).isStepComplete(getId()));
    }

}
