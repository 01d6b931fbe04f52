/*
 * Holds the fixed English labels of the Profiler preferences as public static constants, grouped
 * by tab, alongside those inherited from PeakStrings. The private constructor keeps the class from
 * being instantiated, so the texts are only ever read through the class.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the Profiler preferences.
 */
public final class ProfilerStrings extends PeakStrings
{
    // tabs
    public static final String profilerGraphPanelTitle$ = "Graph";
    public static final String profilerFilePanelTitle$ = "Files";

    // graph tab
    public static final String profilerSpectrumCheckboxText$ = "Spectrum";
    public static final String profilerSumlineCheckbox$ = "Sum line";
    public static final String profilerSublineCheckbox$ = "Subtraction line";
    public static final String profilerSelectionLineLabel$ = "Selection line:";
    public static final String profilerOverlayLinesLabel$ = "Overlay lines:";
    /**
     * The %s is a format placeholder, so this text must be filled in with one argument, for
     * example through String.format, before it is shown.
     */
    public static final String profilerUseZoomCheckboxText$ = "Initial zoom (%s):";

    // compound sets and files tabs
    public static final String profilerRefCompoundLoadingLabel$ = "Reference compound sets";
    public static final String profilerCustomCompoundLoadingLabel$ = "Custom compound sets";
    public static final String profilerRecentFilesLabelText$ = "Recent files to remember:";

    // fitting tabs
    public static final String linearFittingDefaultOptionsLabel$ = "Default settings of concentration fits:";
    public static final String automatedfittingDefaultOptionsLabel$ = "Default settings of automated fits:";

    /**
     * No instances are made; the class only holds constants.
     */
    private ProfilerStrings()
    {
    }
}
