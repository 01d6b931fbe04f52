/*
 * A label that shows at most one Message: showMessage sets its text and a text fill from the
 * type's colour and makes it visible, and clear empties and hides it. The constructor starts it
 * cleared and a null message clears it too, so getMessage is null whenever the bar was last
 * cleared.
 */
package bratenia.ccma.common.ui.components;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

/**
 * A bar that shows one validation message, coloured by its type, or nothing.
 */
public class ValidationPanel extends Label
{
    public enum MessageType
    {
        /**
         * Each constant holds a CSS colour that showMessage writes into -fx-text-fill.
         */
        OK("#2e7d32"), INFO("#1565c0"), WARN("#ef6c00"), ERR("#c62828");

        private final String color;

        MessageType(String color)
        {
            this.color = color;
        }
    }

    /** A message with its type. */
    public static final class Message
    {
        private final String text;
        private final MessageType type;

        public Message(String text, MessageType type)
        {
            this.text = text;
            this.type = type;
        }

        public String getText()
        {
            return text;
        }

        public MessageType getType()
        {
            return type;
        }
    }

    private Message message;

    public ValidationPanel()
    {
        setWrapText(true);
        setMaxWidth(Double.MAX_VALUE);
        setPadding(new Insets(4));
        clear();
    }

    public void show(String text, MessageType type)
    {
        showMessage(new Message(text, type));
    }

    /** Shows the message; null clears the bar. */
    public void showMessage(Message message)
    {
        if (message == null) {
            clear();
            return;
        }
        this.message = message;
        setText(message.getText());
        // setStyle replaces the whole inline style, so any other inline style on the panel is lost
        // with each message.
        setStyle("-fx-text-fill: " + message.getType().color + ";");
        setVisible(true);
    }

    public void clear()
    {
        message = null;
        setText("");
        // A hidden label still takes its layout space, since only visibility changes and not
        // whether it is managed.
        setVisible(false);
    }

    /** The message shown, or null. */
    public Message getMessage()
    {
        return message;
    }
}
