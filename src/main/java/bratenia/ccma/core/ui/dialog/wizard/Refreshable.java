package bratenia.ccma.core.ui.dialog.wizard;

/**
 * Brings itself up to date with the wizard's state.
 */
public interface Refreshable
{
    void refresh();
}
