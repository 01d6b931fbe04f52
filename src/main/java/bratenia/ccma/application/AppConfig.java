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
    /** A factor that concentrations are scaled by. */
    public static final NumericRange concScaleRange = NumericRange.of(0.0, 1000.0, 1, 4);
    /** A plain number, as messages show it. */
    public static final NumericRange numberFormats = NumericRange.of(-1.0e12, 1.0e12, 0, 3);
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

    /** The water region, left out of fits. */
    public static final Range EXCLUDED_REGION = new Range(4.6, 5.0);
    /** A factor concentrations are scaled by. */
    public static final NumericRange SCALE_RANGE = NumericRange.of(0.001, 1000.0, 0, 3);
    /** A plain number. */
    public static final NumericRange NUMBER_FORMAT = NumericRange.of(-Double.MAX_VALUE, Double.MAX_VALUE, 0, 4);
    /** The formats of a peak's location (ppm), height, width (Hz) and concentration (mM), a pH and its error. */
    public static final NumericRange LOCATION = NumericRange.of(-2.0, 14.0, 2, 4), HEIGHT = NumericRange.of(0.0, Double.MAX_VALUE, 0, 3),
        WIDTH = NumericRange.of(0.0, 100.0, 1, 3), CONCENTRATION = NumericRange.of(0.0, 1.0e6, 1, 4), PH = NumericRange.of(0.0, 14.0, 2, 2),
        PH_ERROR = NumericRange.of(0.0, 14.0, 2, 2);
    /** The formats of a line broadening and a line width, in Hz. */
    public static final NumericRange LINE_BROADENING = NumericRange.of(0.0, 100.0, 1, 2), LINEWIDTH = NumericRange.of(0.0, 100.0, 1, 2);
}
