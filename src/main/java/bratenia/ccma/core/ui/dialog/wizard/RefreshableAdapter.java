package bratenia.ccma.core.ui.dialog.wizard;

/**
 * A {@link Refreshable} that does nothing; subclasses override {@link #refresh()}.
 */
public class RefreshableAdapter implements Refreshable
{
    /**
     * Empty: calling it has no effect until a subclass overrides it.
     */
    @Override
    public void refresh()
    {
    }
}
