package bratenia.ccma.core.status.io;

import bratenia.utils.fx.UiThread;

import javafx.scene.control.Alert;
import javafx.stage.Window;

/**
 * The outcome of reading a file.
 */
public enum ReadResult
{
    SUCCESS("The file was read."),
    NOT_FOUND("The file does not exist."),
    UNREADABLE("The file cannot be read."),
    DAMAGED("The file is damaged or is not a CNX file.");

    private final String message;

    ReadResult(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /** Shows an error alert for a failed read, on the FX thread; callable from any thread. */
    public static void report(ReadResult result, Window owner)
    {
        if (result == SUCCESS)
            return;
        UiThread.run(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, result.message);
            alert.initOwner(owner);
            alert.show();
        });
    }
}
