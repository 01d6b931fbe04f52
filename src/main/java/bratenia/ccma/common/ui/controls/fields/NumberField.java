package bratenia.ccma.common.ui.controls.fields;

import bratenia.ccma.common.ui.controls.fields.validation.RangeValidator;
import bratenia.ccma.core.format.NumericRange;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A field for a number of a {@link NumericRange}; an optional field may also be empty.
 */
public class NumberField extends TextField
{
    /**
     * The limits every parse, format and error message uses.
     */
    private final NumericRange range;
    private final BooleanProperty optional = new SimpleBooleanProperty(false);

    public NumberField(NumericRange range)
    {
        this.range = range;
        setPrefColumnCount(6);
        ValidatedTextField.commitOnFocusLoss(this, this::isValid);
    }

    /** The number (an Integer for an integer range, else a Double), or null when the text isn't a valid one. */
    public Number getValue()
    {
        return range.parse(getText());
    }

    /** Shows the number; null empties the field. */
    public void setValue(Object value)
    {
        // Any non-null value must be a Number, or the cast throws ClassCastException.
        setText(value == null ? "" : range.format((Number) value));
    }

    public BooleanProperty optionalProperty()
    {
        return optional;
    }

    public boolean isValid()
    {
        // Valid text either parses, or is blank in an optional field. Whitespace alone counts as
        // blank.
        return getValue() != null || optional.get() && getText().isBlank();
    }

    public RangeValidator getValidation()
    {
        // The validator calls isValid each time it is asked, so it follows later edits.
        return this::isValid;
    }

    /** @param verbose whether to show the text typed too */
    public String getErrorMessage(boolean verbose)
    {
        String message = "Enter a number from " + range.format(range.getMin()) + " to " + range.format(range.getMax());
        return verbose ? message + " (not \"" + getText() + "\")" : message;
    }

    /** Shows the help text as the field's tooltip, with the icon. */
    public void setHelp(Image icon, Tooltip help)
    {
        help.setGraphic(new ImageView(icon));
        setTooltip(help);
    }
}
