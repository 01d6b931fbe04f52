package bratenia.ccma.app.graph.core.state;

import bratenia.ccma.core.view.base.BaseController;
import bratenia.ccma.overlay.OverlayHost;
import bratenia.utils.fx.UiThread;

/**
 * Tells the document of changes to the plot's state, so that it is saved with them.
 */
public abstract class UpdaterBase
{
    private final OverlayHost host;

    protected UpdaterBase(OverlayHost host)
    {
        this.host = host;
    }

    public BaseController getController()
    {
        return host.getController();
    }

    /** Tells the document, on the FX thread, that its state changed; unless clean, the document is marked modified. */
    protected void notifyStateChange(boolean clean)
    {
        if (!clean)
            UiThread.run(host::markModified);
    }

    public void dispose()
    {
    }
}
