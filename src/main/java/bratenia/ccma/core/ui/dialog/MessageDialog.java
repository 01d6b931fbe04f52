package bratenia.ccma.core.ui.dialog;

import bratenia.ccma.overlay.OverlayHost;
import bratenia.utils.task.Task;

/**
 * A task that tells the user something in a dialog over the document's window.
 */
public class MessageDialog extends Task
{
    private final OverlayHost owner;
    private final String message;
    private final String title;

    public MessageDialog(OverlayHost owner, String message, String title)
    {
        super(true, false);
        this.owner = owner;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run()
    {
        super.run();
        Alerts.show(owner.getWindow(), message, title, Alerts.INFORMATION, false);
    }
}
