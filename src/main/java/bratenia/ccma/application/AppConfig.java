package bratenia.ccma.application;

import bratenia.ccma.core.format.NumericRange;
import bratenia.utils.range.Range;

/**
 * Application-wide value ranges and number formats.
 */
public final class AppConfig
{
    /** The ppm span of a proton spectrum that a zoom may cover. */
    public static final NumericRange FULL_RANGE = NumericRange.of(-2.0, 14.0, 2, 2);
    /** A chemical shift in ppm. */
    public static final NumericRange PPM_FORMAT = NumericRange.of(-2.0, 14.0, 2, 4);
    /** The shifts (ppm) spectra are analysed over. */
    public static final Range SPECTRUM_RANGE = new Range(-0.5, 10.0);
    /** The heights a reference peak may take. */
    public static final Range amplitudeRange = new Range(0, Double.MAX_VALUE);
    /** The shifts (ppm) a chemical-shift reference peak may be found at. */
    public static final Range phasePpmRange = new Range(-1.0, 14.0);
    /** The half widths (Hz) a reference peak may take. */
    public static final Range zeroHzRange = new Range(0.05, 10.0);
    /** The scaling ratio of an overlay. */
    public static final NumericRange SCALE_RATIO = NumericRange.of(0.0, 100.0, 0, 4);
    /** The format of a ratio. */
    public static final NumericRange RATIO_FORMAT = NumericRange.of(0.0, 100.0, 1, 4);

    private AppConfig()
    {
    }
}
