/*
 * Builds a three-step wizard for batch spectral alignment over a shared BatchEditModel whose
 * operation is set to ALIGN_SPECTRA. The steps are added later on the UI thread, and every read of
 * the result goes through a check that the model still holds that operation.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.utils.fx.UiThread;

/**
 * The class implements the Batch Spectral Alignment wizard:<br>
 * Step 1: FilesStep<br>
 * Step 2: SpectralAlignmentSetting<br>
 * Step 3: SummaryStep
 */
public class BatchAlignWizard extends Wizard
    {
    public BatchAlignWizard(BatchContext context)
        {
        super(new BatchEditModel(), "Batch Spectral Alignment", true, context.getOwnerWindow());
        ((BatchEditModel) getModel()).setOperation(BatchEditModel.Operation.ALIGN_SPECTRA);

        // Steps are created in a deferred UI-thread task, so they do not exist yet when the
        // constructor returns; the operation is set again once they are added.
        UiThread.runLater(() ->
            {
            addStep(new FilesStep(context, this, Messages.batchAlignTitle$));
            addStep(new SpectralAlignmentSetting(context, this));
            addStep(new SummaryStep(this));
            ((BatchEditModel) getModel()).setOperation(BatchEditModel.Operation.ALIGN_SPECTRA);
            });
        }

    /** Returns the wizard's model, which must be set up for spectral alignment. */
    public BatchEditModel getAlignProfile()
        {
        BatchEditModel model = (BatchEditModel) super.getResult();

        // A null result passes through unchanged; a model set to any other operation raises
        // IllegalStateException.
        if (model != null && model.getOperation() != BatchEditModel.Operation.ALIGN_SPECTRA)
            {
            throw new IllegalStateException();
            }

        return model;
        }

    @Override
    public WizardModel getResult()
        {
        return getAlignProfile();
        }

    }
