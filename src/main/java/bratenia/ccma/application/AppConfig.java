package bratenia.ccma.application;

import bratenia.ccma.core.format.NumericRange;

/**
 * Value ranges and number formats shared by the application's fields.
 */
public final class AppConfig
{
    /** The ppm span of a proton spectrum that a zoom may cover. */
    public static final NumericRange FULL_RANGE = NumericRange.of(-2.0, 14.0, 2, 2);
    /** A chemical shift in ppm. */
    public static final NumericRange PPM_FORMAT = NumericRange.of(-2.0, 14.0, 2, 4);
    /** The scaling ratio of an overlay. */
    public static final NumericRange SCALE_RATIO = NumericRange.of(0.0, 100.0, 0, 4);
    /** The format of a ratio. */
    public static final NumericRange RATIO_FORMAT = NumericRange.of(0.0, 100.0, 1, 4);

    private AppConfig()
    {
    }
}
