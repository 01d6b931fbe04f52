package bratenia.ccma.core.ui.dialog;

import bratenia.utils.fx.UiThread;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * Message dialogs, callable from any thread.
 */
public final class Alerts
{
    public static final Alert.AlertType ERROR = Alert.AlertType.ERROR;
    public static final Alert.AlertType WARNING = Alert.AlertType.WARNING;
    public static final Alert.AlertType INFORMATION = Alert.AlertType.INFORMATION;

    private Alerts()
    {
    }

    /** Shows a warning; wait tells whether to wait until the user closes it. */
    public static void show(Window owner, String message, String title, boolean wait)
    {
        show(owner, message, title, WARNING, wait);
    }

    /**
     * Shows the message.
     * @param wait whether to wait until the user closes the dialog
     */
    public static void show(Window owner, String message, String title, Alert.AlertType type, boolean wait)
    {
        Runnable show = () -> {
            Alert alert = new Alert(type, message);
            alert.initOwner(owner);
            alert.setTitle(title);
            alert.setHeaderText(null);
            if (wait)
                alert.showAndWait();
            else
                alert.show();
        };
        if (wait)
            UiThread.runAndWait(show);
        else
            UiThread.run(show);
    }
}
