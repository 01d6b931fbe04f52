package bratenia.ccma.core.app.status;

import bratenia.utils.fx.UiThread;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

/**
 * The line at the bottom of a window that tells the outcome of the last action.
 */
public class StatusBar extends Label
{
    public StatusBar()
    {
        setPadding(new Insets(2, 6, 2, 6));
        setMaxWidth(Double.MAX_VALUE);
    }

    /** Shows the message; callable from any thread. */
    public void showMessage(String message)
    {
        UiThread.run(() -> setText(message));
    }
}
