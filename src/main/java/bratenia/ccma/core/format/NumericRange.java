/*
 * Holds the numbers an input field accepts as a closed range, either of integers or of decimals.
 * It builds the NumberFormat that both shows and reads them. parse accepts text only when the
 * format consumes all of it and the value lies inside the range, and format writes values with the
 * same digit settings. The bounds are stored as doubles and given back as Integer or Double to
 * match the kind of range.
 */
package bratenia.ccma.core.format;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The numbers a field accepts: a closed range of integers, or of decimals shown with a number of fraction digits.
 */
public final class NumericRange
{
    private final double min;
    private final double max;
    /**
     * True only when made by the int factory. It selects the format, the parsing mode and the
     * boxed type of bounds and results.
     */
    private final boolean integer;
    private final int minFractionDigits;
    private final int maxFractionDigits;

    private NumericRange(double min, double max, boolean integer, int minFractionDigits, int maxFractionDigits)
    {
        this.min = min;
        this.max = max;
        this.integer = integer;
        this.minFractionDigits = minFractionDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    public static NumericRange of(int min, int max)
    {
        return new NumericRange(min, max, true, 0, 0);
    }

    public static NumericRange of(double min, double max, int minFractionDigits, int maxFractionDigits)
    {
        return new NumericRange(min, max, false, minFractionDigits, maxFractionDigits);
    }

    /** An Integer for an integer range, else a Double. */
    public Number getMin()
    {
        // The int cast is exact here, because the int factory stores only whole values.
        return integer ? (Number) (int) min : (Number) min;
    }

    public Number getMax()
    {
        return integer ? (Number) (int) max : (Number) max;
    }

    public boolean isInteger()
    {
        return integer;
    }

    public NumberFormat createFormat()
    {
        NumberFormat f = integer ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance();
        // Grouping is off, so formatted text has no separators, and parse rejects text that has
        // them: "1,000" stops at the comma.
        f.setGroupingUsed(false);
        f.setMinimumFractionDigits(minFractionDigits);
        // Setting a maximum below the minimum would also lower the minimum, so the larger of the
        // two is used. For example, of(0, 1, 3, 1) shows three fraction digits, and integer ranges
        // show none.
        f.setMaximumFractionDigits(integer ? 0 : Math.max(maxFractionDigits, minFractionDigits));
        return f;
    }

    /** The number the whole text stands for, inside the range, or null. */
    public Number parse(String text)
    {
        // Null text is treated like empty text, and surrounding whitespace is ignored; empty text
        // gives null.
        String t = text == null ? "" : text.strip();
        ParsePosition pos = new ParsePosition(0);
        NumberFormat f = createFormat();
        // For integer ranges, parsing stops at the decimal separator, so "3.5" leaves text unread
        // and is rejected.
        f.setParseIntegerOnly(integer);
        Number n = t.isEmpty() ? null : f.parse(t, pos);
        // The whole text must be consumed: "12abc" parses to 12 but stops at index 2, so it is
        // rejected. Both bounds are inclusive.
        if (n == null || pos.getIndex() != t.length() || n.doubleValue() < min || n.doubleValue() > max)
            return null;
        // The boxed type of the result follows the range, whatever type the format returned, such
        // as a Long for whole numbers.
        return integer ? (Number) n.intValue() : (Number) n.doubleValue();
    }

    public String format(Number value)
    {
        // Uses the same default-locale format as parse, so formatted text reads back.
        return createFormat().format(value);
    }
}
