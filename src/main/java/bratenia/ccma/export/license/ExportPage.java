package bratenia.ccma.export.license;

import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.export.AppContext;
import bratenia.utils.fx.UiThread;

/**
 * Produces the wizard that exports license information.
 */
public final class ExportPage
extends Wizard {

    /**
     * Creates an instance.
     *
     * @param context The app context; cannot be {@code null}.
     */
    public ExportPage(final AppContext context) {
        super(new ExportModel(), "Export licenses information", true, context.getOwnerWindow());
        // The step builds JavaFX nodes and casts this wizard's model to ExportModel, so it is
        // added on the UI thread after super.
        UiThread.run(() -> {
            addStep(new ChooseFilesStep(context, this));
        });
    }
}
