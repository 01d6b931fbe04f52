package bratenia.ccma.common.ui.controls.fields;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field whose text stands for a value; {@link #isActive()} tells whether the text is a valid value.
 */
public class ValidatedTextField<T> extends TextField
{
    public ValidatedTextField()
    {
        this("", true);
    }

    /**
     * @param freeText whether any text may be typed; otherwise only digits are accepted
     */
    public ValidatedTextField(String initial, boolean freeText)
    {
        super(initial);
        if (!freeText)
            setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("\\d*") ? change : null));
    }

    /** The value the text stands for; for a plain field, the text. */
    @SuppressWarnings("unchecked")
    public T getValue()
    {
        return (T) getText();
    }

    public void setValue(T value)
    {
        setText(value == null ? "" : value.toString());
    }

    /** Whether the text is a valid value. */
    public boolean isActive()
    {
        return true;
    }
}
