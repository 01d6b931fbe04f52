package bratenia.ccma.common.ui.controls.fields;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field whose text stands for a value; {@link #isActive()} tells whether the text is a valid value.
 */
public class ValidatedTextField<T> extends TextField
{
    private final boolean freeText;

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
        this.freeText = freeText;
        commitOnFocusLoss(this, this::isActive);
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

    /** Whether the text is a valid value: any text, or for a digits-only field a whole number that fits an int. */
    public boolean isActive()
    {
        return freeText || getText().matches("\\d+") && new BigInteger(getText()).bitLength() < 32;
    }

    /**
     * Makes the field fire its action, as on Enter, also when the focus leaves it with changed text; either way only
     * while the text is valid.
     */
    static void commitOnFocusLoss(TextField field, BooleanSupplier valid)
    {
        String[] committed = { field.getText() };
        field.focusedProperty().addListener((o, was, now) -> {
            if (now)
                committed[0] = field.getText();
            else if (!field.getText().equals(committed[0]))
                field.fireEvent(new ActionEvent());
        });
        field.addEventFilter(ActionEvent.ACTION, e -> {
            if (valid.getAsBoolean())
                committed[0] = field.getText();
            else
                e.consume();
        });
    }
}
