/*
 * Holds the Processor's English texts as public constants, with no instances: the baseline tab's
 * buttons, status lines and notes, and the sentences and fragments of the batch-process wizard's
 * summary. Some texts carry %s or %d placeholders, bold markup written as [bold|...], or two
 * alternatives split by ||. Those in lower case, or starting with a space, read as pieces of a
 * longer sentence.
 */
package bratenia.ccma.processor;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the Processor: the baseline tab and the summary of the batch-process wizard.
 */
public final class Messages extends PeakStrings
{
    // baseline tab
    public static final String baselineTabAutoBaselineGroupTitle$ = "Automatic Baseline";
    public static final String baselineTabFindBCButtonText$ = "Find Baseline";
    public static final String baselineTabResetButtonText$ = "Reset";
    public static final String baselineTabAutoDelayDialogText$ = "Finding the baseline…";
    public static final String baselineTabLinearStatusText$ = "Linear baseline applied";
    public static final String baselineTabSplineStatusText$ = "Spline baseline applied";

    // baseline tab notes (markup)
    public static final String baselineTabLine1LabelText$ = "[bold|Baseline correction] removes the slowly varying background under the peaks.";
    public static final String baselineTabLine2LabelText$ = "Choose a baseline type, then click Find Baseline to fit it to the spectrum.";
    /**
     * The %s takes the name of the modifier key, such as one of the two key texts below.
     */
    public static final String baselineTabLine3LabelText$ = "Drag a breakpoint to move it; %s-click to add or remove one.";
    public static final String baselineTabLine3KeyText$ = "Ctrl";
    public static final String baselineTabLine3OSXKeyText$ = "Cmd";
    public static final String baselineTabLine4LabelText$ = "The settings button sets the breakpoint frequency and the stiffness of spline baselines.";
    public static final String baselineTabLine5LabelText$ = "Like every processing step, the baseline can be undone.";

    // batch-process wizard: summary step
    public static final String batchProcessWizSummarySummary$ = "Summary";
    /**
     * Before || the text reads for a single step, after it for several; %d is the step count, and
     * each step then follows as a numbered line with a bold number.
     */
    public static final String batchProcessWizSummaryMainText$ = "The batch process has %d step:||The batch process has %d steps, run in this order:";
    public static final String batchProcessWizSummaryStepLine$ = "[bold|%d.] %s";
    /**
     * Same split as above: the text for one file before ||, for several files after it.
     */
    public static final String batchProcessWizSummaryFilesLine$ = "It will be applied to %d file.||It will be applied to %d files.";
    public static final String batchProcessWizSummaryAndTxt$ = " and ";

    // batch-process wizard: the steps
    public static final String batchProcessWizSummaryClearTxt$ = "Clear the processing of the spectra.||Clear the processing of the spectra back to %s.";
    /**
     * Lower-case fragments of a CSI step, read inside a longer sentence; the area text starts with
     * a space so it can follow another fragment.
     */
    public static final String batchProcessWizSummaryCSITypeTxt$ = "set the CSI type to %s";
    public static final String batchProcessWizSummaryCSIConcTxt$ = "set the CSI concentration to %s";
    public static final String batchProcessWizSummaryCSIAutoTxt$ = "find the CSI peak automatically";
    public static final String batchProcessWizSummaryCSILocationTxt$ = "set the CSI location to %s ppm";
    public static final String batchProcessWizSummaryCSIHeightTxt$ = "set the CSI height to %s";
    public static final String batchProcessWizSummaryCSIWidthTxt$ = "set the CSI width to %s";
    public static final String batchProcessWizSummaryCSIAreaTxt$ = " (by area)";
    public static final String batchProcessWizSummaryPhAutoTxt$ = "Calculate the pH automatically.";
    /**
     * Three forms of the pH step: a value with its error, a value alone, and an error alone.
     */
    public static final String batchProcessWizSummaryPhAndErrorTxt$ = "Set the pH to %s ± %s.";
    public static final String batchProcessWizSummaryPhTxt$ = "Set the pH to %s.";
    public static final String batchProcessWizSummaryPhErrorTxt$ = "Set the pH error to ± %s.";
    public static final String batchProcessWizSummaryLBTxt$ = "Apply a line broadening of %s Hz.";
    public static final String batchProcessWizSummaryPhasingTxt$ = "Phase the spectra automatically.";
    /**
     * The %s takes one of the two words of the next text, which are split by ||.
     */
    public static final String batchProcessWizSummaryBCTxt$ = "Correct the baseline automatically with a %s baseline.";
    public static final String batchProcessWizSummaryBCTypeTxt$ = "linear||spline";
    /**
     * The %s takes a tail such as the linewidth text below, which brings its own leading space and
     * final period.
     */
    public static final String batchProcessWizSummarySCTxt$ = "Correct the shim automatically%s";
    public static final String batchProcessWizSummarySCLinewidthTxt$ = " to a linewidth of %s Hz.";
    /**
     * Before || no range is given; after it the two %s are the bounds in ppm.
     */
    public static final String batchProcessWizSummaryRDTxt$ = "Delete a region of the spectra.||Delete the region from %s to %s ppm.";
    public static final String batchProcessWizSummaryReverseTxt$ = "Reverse the spectra.";

    // batch-process wizard
    public static final String batchProcessWizTitle$ = "Batch Processing";
    public static final String batchProcessWizMenuItem$ = "Batch Processing...";

    /**
     * Private, so the class serves only its constants.
     */
    private Messages()
    {
    }
}
