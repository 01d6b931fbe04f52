package bratenia.ccma.common.ui.controls.fields;

/**
 * How a {@link RangeSlider} shows its range.
 */
public enum RangeStyle
{
    /** From the lower to the upper bound. */
    DEFAULT,
    /** From the upper to the lower bound, as on a ppm axis. */
    REVERSED
}
