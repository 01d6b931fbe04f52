package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.fx.UiThread;

/**
 * Wizard to support Batch Profile Import
 */
public class BatchProfileImport extends Wizard {

	/**
	 * Instantiates a new batch profile import wizard.
	 *
	 * @param batchContext the batch context
	 */
	public BatchProfileImport(final BatchContext batchContext) {
		super(new BatchEditModel(), "Batch Profile Import", false, batchContext.getOwnerWindow());

		((BatchEditModel) getData()).setOperation(BatchEditModel.Operation.IMPORT_PROFILE);

		// The steps are built after the constructor returns. The operation is set before and again
		// after they are added, so the model ends up on IMPORT_PROFILE.
		UiThread.runLater(() -> {
			addStep(new ChooseFilesStep(batchContext, this));
			addStep(new CompoundsStep(this));
			addStep(new SummaryStep(this));
			((BatchEditModel) getData()).setOperation(BatchEditModel.Operation.IMPORT_PROFILE);
		});
	}

	/**
	 * Returns the wizard model, which must be set up for profile import.
	 *
	 * @return the batch edit model
	 */
	public BatchEditModel getModel() {
		final BatchEditModel model = (BatchEditModel) super.getWizardModel();
		// A null model is returned as is. Any operation other than IMPORT_PROFILE throws.
		if ((model != null) && (model.getOperation() != BatchEditModel.Operation.IMPORT_PROFILE)) {
			throw new IllegalStateException();
		}
		return model;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WizardModel getWizardModel() {
		// Routing the override through getModel applies the operation check to every caller.
		return getModel();
	}
}
