package bratenia.ccma.core;

import bratenia.ccma.core.ui.dialog.Alerts;

import javafx.stage.Window;

/**
 * What the user sees when a feature needs a registered copy of the application.
 */
public final class LicenseGate
{
    private LicenseGate()
    {
    }

    /** Tells the user that the feature needs a registered copy, and waits until the message is closed. */
    public static void showRegistration(Window owner)
    {
        Alerts.show(owner, "This feature needs a registered copy of the application, and no valid license is installed.",
            "Registration required", Alerts.WARNING, true);
    }
}
