package bratenia.ccma.core.ui.dialog.progress;

import bratenia.utils.fx.UiThread;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A window that shows the progress of a long operation and, where offered, lets the user cancel it. Every method is
 * callable from any thread.
 */
public class ProgressDialog
{
    /** The buttons the dialog offers. */
    public enum DialogButton
    {
        NONE, CANCEL
    }

    /** No dialog: answers as one that nobody cancels. */
    public static final ProgressDialog NONE = new ProgressDialog();

    private volatile boolean cancelled;
    private volatile boolean closed;
    private Stage stage;
    private ProgressBar bar;

    private ProgressDialog()
    {
    }

    /**
     * Opens a dialog.
     * @param indeterminate whether the progress is shown as running without a fraction
     */
    public static ProgressDialog create(String title, Window owner, DialogButton button, boolean indeterminate)
    {
        ProgressDialog dialog = new ProgressDialog();
        UiThread.runAndWait(() -> {
            if (dialog.closed)
                return;
            ProgressBar bar = new ProgressBar(indeterminate ? ProgressBar.INDETERMINATE_PROGRESS : 0);
            bar.setPrefWidth(300);
            dialog.bar = bar;
            VBox box = new VBox(8, new Label(title), bar);
            if (button == DialogButton.CANCEL) {
                Button cancel = new Button("Cancel");
                cancel.setOnAction(e -> dialog.cancelled = true);
                box.getChildren().add(cancel);
            }
            box.setPadding(new Insets(12));
            dialog.stage = new Stage();
            dialog.stage.initOwner(owner);
            dialog.stage.initModality(Modality.WINDOW_MODAL);
            dialog.stage.setTitle(title);
            dialog.stage.setScene(new Scene(box));
            dialog.stage.setOnCloseRequest(e -> dialog.cancelled = true);
            dialog.stage.show();
        });
        return dialog;
    }

    /** Opens a dialog that runs without a fraction and offers no cancel. */
    public static ProgressDialog open(String title, Window owner)
    {
        return create(title, owner, DialogButton.NONE, true);
    }

    /** Tells whether the user cancelled. */
    public CancelFlag getCancelFlag()
    {
        return () -> cancelled;
    }

    /** Closes the dialog; a second call does nothing. */
    public void close()
    {
        closed = true;
        if (this != NONE)
            UiThread.run(() -> {
                if (stage != null)
                    stage.close();
            });
    }

    /** Shows how far the work has come. */
    public Progress getProgress()
    {
        return fraction -> {
            if (this != NONE)
                UiThread.run(() -> {
                    if (bar != null && bar.getProgress() >= 0)
                        bar.setProgress(fraction);
                });
        };
    }
}
