/*
 * Builds the wizard for a batch automated fit. It hands a new BatchEditModel to the base wizard,
 * sets the model's operation to AUTO_FIT, then on the UI thread adds six steps in order, from file
 * choice to the summary. The result is read through getModel, which rejects a model whose
 * operation is no longer AUTO_FIT.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.batchedit.steps.BatchEditModel.Operation;
import bratenia.utils.fx.UiThread;

import java.util.SortedSet;

/**
 * Wizard that configures a batch automated concentration fit.
 */
public class AutoFitWizard extends Wizard
{
    /**
     * Main constructor.
     *
     * @param batchContext  {@link BatchContext} for this run
     * @param referenceFrequencies  frequencies (MHz) of the reference compound sets that can be selected when choosing source compounds
     */
    public AutoFitWizard(final BatchContext batchContext, final SortedSet<Integer> referenceFrequencies)
    {
        super(new BatchEditModel(), Messages.batchAutoFitWizardTitle$, false, batchContext.getOwnerWindow());

        final BatchEditModel model = (BatchEditModel)getWizardModel();
        model.setOperation(Operation.AUTO_FIT);

        // Steps are added in the order the user walks them, and the operation is set again after
        // the last step is added.
        UiThread.run(() -> {
            addStep(new FilesStep(batchContext, this, Messages.batchAutoFitWiz1Summary$));
            addStep(new CompSourcePage(batchContext, this, referenceFrequencies));
            addStep(new CompoundsStep(this));
            addStep(new ConcentrationFittingSetting(batchContext, this));
            addStep(new AutofitOptionsPage(batchContext, this));
            addStep(new SummaryStep(this));
            ((BatchEditModel)getWizardModel()).setOperation(Operation.AUTO_FIT);
        });
    }

    public BatchEditModel getModel()
    {
        final BatchEditModel model = (BatchEditModel)super.getResultModel();
        // A null result passes through unchanged, while a model holding any other operation throws
        // IllegalStateException.
        if((model != null) && (model.getOperation() != Operation.AUTO_FIT))
        {
            throw new IllegalStateException();
        }
        return model;
    }

    @Override
    public WizardModel getResultModel()
    {
        // Routes the base-class accessor through the same operation check.
        return getModel();
    }
}
