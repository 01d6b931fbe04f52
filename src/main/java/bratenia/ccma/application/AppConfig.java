package bratenia.ccma.application;

import bratenia.utils.range.Range;

/**
 * Application-wide constants.
 */
public final class AppConfig
{
    /** The shifts (ppm) spectra are analysed over. */
    public static final Range SPECTRUM_RANGE = new Range(-0.5, 10.0);
    /** The heights a reference peak may take. */
    public static final Range amplitudeRange = new Range(0, Double.MAX_VALUE);
    /** The shifts (ppm) a chemical-shift reference peak may be found at. */
    public static final Range phasePpmRange = new Range(-1.0, 14.0);
    /** The half widths (Hz) a reference peak may take. */
    public static final Range zeroHzRange = new Range(0.05, 10.0);

    private AppConfig()
    {
    }
}
