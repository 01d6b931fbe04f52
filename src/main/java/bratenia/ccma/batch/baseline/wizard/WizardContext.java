package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorContext;

/**
 * The Processor's batch processing wizard: the files, the automatic phasing, the baseline, then the summary.
 */
public final class WizardContext extends Wizard
{
    /** Makes the wizard and its steps, on the FX thread. */
    public WizardContext(ProcessorContext processor)
    {
        super(new BaselineModel(), Messages.batchProcessWizTitle$, false, processor.getWindow());
        addStep(new FilesStep(this));
        addStep(new ApBaselineStep(this));
        addStep(new BcBaselineStep(processor, this));
        addStep(new SummaryStep(this));
    }

    /** Whether the step of the id lets the user go on: the files step once files are chosen, the others always. */
    boolean isStepComplete(String stepId)
    {
        return !FilesStep.ID.equals(stepId) || !((BaselineModel) getModel()).getFiles().isEmpty();
    }
}
