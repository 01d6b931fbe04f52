package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.model.base.ObservableModel;

/**
 * What a wizard collects; its steps fill it and observe it.
 */
public abstract class WizardModel extends ObservableModel
{
    /** A text that sums up the choices made. */
    public String getSummary()
    {
        return "";
    }

    /** Tells the listeners of the property that it changed. */
    public void fireChanged(Object property)
    {
        fireChange(property);
    }
}
