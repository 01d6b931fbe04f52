package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.fx.UiThread;

import java.util.SortedSet;

/**
 * Wizard to set options for Batch Concentration Optimizer
 */
public class BatchConcentrationOptimizer extends Wizard{

	/**
	 * Instantiates a new batch concentration optimizer.
	 *
	 * @param batchContext the batch context
	 * @param referenceFrequencies frequencies (MHz) of the reference compound sets that can be selected when choosing source compounds
	 */
	public BatchConcentrationOptimizer(final BatchContext batchContext,final SortedSet<Integer> referenceFrequencies) {
		// Each wizard gets its own new model, so options set here never leak into another wizard
		// instance.
		super(new BatchEditModel(), "Batch Concentration Optimizer", false, batchContext.getOwnerWindow());

		getStage().sizeToScene();
		((BatchEditModel) getData()).setOperation(BatchEditModel.Operation.LINEAR_FIT);

		// The steps are built on a later UI pulse. ConcentrationFittingSetting reads the
		// linear-fit values and the operation when it is constructed, so the operation must
		// already be LINEAR_FIT (set just above). The second setOperation makes sure the model is
		// still LINEAR_FIT after every step constructor has run.
		UiThread.runLater(() -> {
			addStep(new FilesStep(batchContext, this, Messages.batchAutoFitWiz1Summary$));
			addStep(new CompSourcePage(batchContext, this, referenceFrequencies));
			addStep(new CompoundsStep(this));
			addStep(new ConcentrationFittingSetting(batchContext, this));
			addStep(new SummaryStep(this));
			((BatchEditModel) getData()).setOperation(BatchEditModel.Operation.LINEAR_FIT);

		});
	}

	/**
	 * Returns the wizard model, which must be set up for linear fitting.
	 *
	 * @return the batch edit model
	 */
	public BatchEditModel getModel() {
		final BatchEditModel model = (BatchEditModel) super.getWizardModel();
		// A null model passes through. Any other operation fails fast, because the steps of this
		// wizard assume linear fitting.
		if ((model != null) && (model.getOperation() != BatchEditModel.Operation.LINEAR_FIT)) {
			throw new IllegalStateException();
		}
		return model;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WizardModel getWizardModel() {
		// Routing the override through getModel means every caller of getWizardModel gets the
		// operation check.
		return getModel();
	}
}
