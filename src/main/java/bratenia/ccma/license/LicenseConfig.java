package bratenia.ccma.license;

import bratenia.ccma.core.app.action.ActionContext;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.ccma.export.AppContext;

/**
 * The License Manager window as its actions see it.
 */
public interface LicenseConfig extends ActionContext, AppContext
{
    LicenseInfo getLicenseInfo();

    StatusBar getStatusBar();

    /** Forgets the undo and redo history: the window holds another document. */
    void resetHistory();
}
