package bratenia.ccma.core.data.compound;

/**
 * How a compound is fitted: by its individual peaks.
 */
public enum ProcessingMode
{
    PEAK_BASED
}
