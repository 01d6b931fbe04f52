package bratenia.ccma.core.ui.dialog.base;

import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.utils.fx.UiThread;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog with OK (and Cancel) buttons and a message bar. Its content is made when it is first shown; a button
 * press goes to {@link #handleButton(ButtonBase)}, which sets the result, then the dialog closes. A dialog closed
 * otherwise is cancelled.
 */
public abstract class BaseDialog
{
    private final Window owner;
    private final String title;
    private final Image icon;
    private final boolean modal;
    private final Button okButton = new Button("OK");
    private final Button cancelButton = new Button("Cancel");
    private final ValidationPanel validationPanel = new ValidationPanel();
    private Object result;
    private boolean cancelled = true;

    /**
     * @param icon the window's icon, or null
     * @param cancellable whether the dialog offers a Cancel button
     * @param modal whether the dialog blocks its owner
     */
    protected BaseDialog(Window owner, String title, Image icon, boolean cancellable, boolean modal)
    {
        this.owner = owner;
        this.title = title;
        this.icon = icon;
        this.modal = modal;
        okButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);
        cancelButton.setVisible(cancellable);
        cancelButton.setManaged(cancellable);
    }

    /** The dialog's content, made when it is first shown. */
    protected abstract javafx.scene.layout.Region createContent();

    /** Sets the result for the button pressed (OK or Cancel). */
    protected void handleButton(ButtonBase button)
    {
        cancelled = button != okButton;
    }

    /** The space between the content and the buttons. */
    protected double getContentSpacing()
    {
        return Spacing.scale(1);
    }

    /** Runs once when the dialog closes. */
    protected void onClose()
    {
    }

    public Button getOkButton()
    {
        return okButton;
    }

    public ValidationPanel getValidationPanel()
    {
        return validationPanel;
    }

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    /** Shows the dialog and waits until it closes; callable from any thread. */
    public BaseDialog showAndWait()
    {
        UiThread.runAndWait(() -> {
            Stage stage = new Stage();
            stage.initOwner(owner);
            if (modal)
                stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle(title);
            if (icon != null)
                stage.getIcons().add(icon);
            okButton.setOnAction(e -> press(okButton, stage));
            cancelButton.setOnAction(e -> press(cancelButton, stage));
            HBox buttons = new HBox(Spacing.scale(0.5), validationPanel, okButton, cancelButton);
            HBox.setHgrow(validationPanel, Priority.ALWAYS);
            okButton.setMinWidth(Button.USE_PREF_SIZE);
            cancelButton.setMinWidth(Button.USE_PREF_SIZE);
            buttons.setAlignment(Pos.CENTER_RIGHT);
            BorderPane root = new BorderPane(createContent(), null, null, buttons, null);
            BorderPane.setMargin(buttons, new Insets(getContentSpacing(), 0, 0, 0));
            root.setPadding(new Insets(Spacing.scale(1)));
            stage.setScene(new Scene(root));
            stage.setOnHidden(e -> dispose());
            stage.showAndWait();
        });
        return this;
    }

    private void press(ButtonBase button, Stage stage)
    {
        onButtonPressed(button);
        stage.close();
    }

    /** A button was pressed: by default {@link #handleButton(ButtonBase)}. */
    protected void onButtonPressed(ButtonBase button)
    {
        handleButton(button);
    }

    /** The dialog closes: by default {@link #onClose()}. */
    protected void dispose()
    {
        onClose();
    }
}
