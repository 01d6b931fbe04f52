package bratenia.ccma.processor;

import bratenia.ccma.core.format.NumericRange;

/**
 * Number formats of the Processor's reports.
 */
public final class ReportFormats
{
    /** The bounds of a region, in ppm. */
    public static final NumericRange REGION = NumericRange.of(-2.0, 14.0, 2, 3);

    /**
     * Holds constants only, so no instances are made.
     */
    private ReportFormats()
    {
    }
}
