package bratenia.ccma.license.action.dialog;

import bratenia.ccma.license.LicenseConfig;
import bratenia.utils.task.Task;

/**
 * Run once a license has been opened or made new: the window's history belongs to the previous document.
 */
final class OpenLicenseFileTask extends Task
{
    private final LicenseConfig context;

    OpenLicenseFileTask(LicenseConfig context, boolean undoable)
    {
        super(true, undoable);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        context.resetHistory();
    }
}
