package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.batchedit.steps.BatchEditModel.Operation;
import bratenia.utils.fx.UiThread;

import java.util.SortedSet;

/**
 * Configures a batch computational step.
 */

public final class BatchEditWizard extends Wizard
{
    /**
     * Main constructor.
     *
     * @param batchContext  {@link BatchContext} for this run
     * @param referenceFrequencies  frequencies (MHz) of the reference compound sets that can be selected when choosing source compounds
     */
    public BatchEditWizard(final BatchContext batchContext, final SortedSet<Integer> referenceFrequencies)
    {
        super(new BatchEditModel(), Messages.batchEditWizardTitle$, false, batchContext.getOwnerWindow());

        final BatchEditModel model = (BatchEditModel)getWizardModel();
        // Starts at STAR instead of the model's AUTO_FIT default. The operation is not set again
        // after the steps are added.
        model.setOperation(Operation.STAR);

        // This wizard keeps the base getResultModel, so its result gets no operation check.
        UiThread.run(() -> {
            addStep(new FilesStep(batchContext, this, Messages.batchEditWiz1Summary$));
            addStep(new ChooseOperationPage(this));
            addStep(new ChooseClearOperationStep(this));
            addStep(new CompSourcePage(batchContext, this, referenceFrequencies));
            addStep(new CompoundsStep(this));
            addStep(new SummaryStep(this));
        });
    }
}
