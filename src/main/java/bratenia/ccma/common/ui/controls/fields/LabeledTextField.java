package bratenia.ccma.common.ui.controls.fields;

import bratenia.utils.RegionParser;
import bratenia.utils.range.Range;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A field for a list of ranges ("low:high" pairs separated by commas), each inside the full range.
 */
public class LabeledTextField extends TextField
{
    private final Range full;

    public LabeledTextField(Range[] value, Range full)
    {
        this.full = full;
        setValue(value);
        ValidatedTextField.commitOnFocusLoss(this, this::isValid);
    }

    public void setValue(Range[] value)
    {
        StringBuilder text = new StringBuilder();
        for (Range r : value)
            text.append(text.length() == 0 ? "" : ",").append(r.describe());
        setText(text.toString());
    }

    /** The ranges, or null when the text is not valid. */
    public Range[] getValue()
    {
        try {
            Range[] ranges = RegionParser.parse(getText());
            for (Range r : ranges)
                if (r.getLower() < full.getLower() || r.getUpper() > full.getUpper())
                    return null;
            return ranges;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isValid()
    {
        return getValue() != null;
    }

    /** @param verbose whether to show the text typed too */
    public String getErrorMessage(boolean verbose)
    {
        String message = "Enter ranges as low:high pairs separated by commas, inside " + full.describe();
        return verbose ? message + " (not \"" + getText() + "\")" : message;
    }

    /** Shows the help text as the field's tooltip, with the icon. */
    public void setHelp(Image icon, Tooltip help)
    {
        help.setGraphic(new ImageView(icon));
        setTooltip(help);
    }
}
