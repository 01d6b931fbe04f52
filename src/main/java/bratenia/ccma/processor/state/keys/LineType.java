package bratenia.ccma.processor.state.keys;

/**
 * The kinds of vertical line the Processor's plot draws: the spectral line ID, the chemical-shift reference at 0 ppm.
 */
public enum LineType
{
    SPEC_LINE_ID
}
