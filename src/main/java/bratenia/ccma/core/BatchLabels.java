/*
 * Holds the fixed user-facing strings for the region, concentration-fitting, automated-fitting,
 * overlay, legend and spline-baseline settings as public constants, on top of those inherited from
 * PeakStrings; the private constructor keeps it a pure holder that is never instantiated.
 */
package bratenia.ccma.core;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Labels shared by the fitting settings, the overlays, the legend and the baseline settings.
 */
public final class BatchLabels extends PeakStrings
{
    // regions
    public static final String regionSelectionLabel$ = "Regions";
    public static final String includedRegionsLabel$ = "Included regions (ppm):";
    public static final String excludedRegionsLabel$ = "Excluded regions (ppm):";
    /**
     * Describes the same comma-separated start:end list that LabeledTextField parses, so the
     * examples in this tooltip and the exclusion tooltip below must stay in that format.
     */
    public static final String inclusionRegionToolTipLabel$ = "The ppm ranges to use, as start:end separated by commas, e.g. 0.5:4.6, 5.0:9.5";
    public static final String exclusionRegionToolTipLabel$ = "The ppm ranges to leave out, as start:end separated by commas, e.g. 4.6:5.0";
    /**
     * Shown when the excluded regions cover every included region, so no net ppm range is left to
     * fit in.
     */
    public static final String noResultingNetRegionsErr$ = "Nothing is left of the included regions once the excluded regions are removed.";

    // concentration fitting
    public static final String compoundSelectionLabel$ = "Compounds";
    public static final String concFittingOptionsLabel$ = "Fitting options";
    public static final String binSizeLabel$ = "Bin size:";
    public static final String resolutionToolTip$ = "How many points are summed into one bin before fitting: larger bins fit faster but less precisely.";
    public static final String overfittingPenaltyLabel$ = "Overfitting penalty:";
    public static final String penaltyTooltipLabel$ = "How strongly a fit is penalised for compound signal above the spectrum: higher values give more cautious concentrations.";
    public static final String concOptionsLabel$ = "Concentration limit:";
    public static final String unconstrainedLabel$ = "Unconstrained";
    public static final String useLabel$ = "Limit to";
    /**
     * Starts with a space so that it can follow the number entered after useLabel$ directly,
     * completing a sentence such as "Limit to 2 times the maximal potential concentrations".
     */
    public static final String potConcLineLabel$ = " times the maximal potential concentrations";
    /**
     * The two warnings are alternatives: the first applies when every profiled compound of each
     * file is fitted, the second when only a chosen set is fitted.
     */
    public static final String linearFitWarning1Label$ = "All profiled compounds of each file are fit with these settings.";
    public static final String linearFitWarning2Label$ = "Only the chosen compounds are fit with these settings.";

    // automated fitting
    public static final String internalRoundLabel$ = "Snapping rounds:";
    public static final String internalRoundTooltip$ = "How many times the compounds are snapped in each fit attempt.";
    public static final String monteCarloLabel$ = "Fit attempts:";
    public static final String monteCarloTooltip$ = "How many fits are tried from random starting points; the best one is kept.";
    public static final String cpuLabel$ = "Number of CPUs:";
    public static final String cpuTooltip$ = "How many processors the automated fit may use at once.";

    // compound table
    public static final String changeCompoundTableColumnsActionName$ = "Change Columns…";

    // overlays
    public static final String legendOverlayCategoryName$ = "Overlay||Overlays";
    public static final String legendRemoveAllOverlaysActionName$ = "Remove All Overlays";
    public static final String legendRemoveOverlayToolTipText$ = "Remove this overlay";
    public static final String legendSingleColorAllOverlaysActionName$ = "One Color for All Overlays";
    public static final String legendAutoColorAllOverlaysActionName$ = "Color Overlays Automatically";
    public static final String legendShowHideAllSlidersActionName$ = "Hide all sliders||Show all sliders";
    public static final String filesPaneRevealInOSActionName$ = "Show in Folder";
    public static final String fileCannotBeFound$ = "File cannot be found";
    /**
     * The trailing ellipsis marks an action that opens a dialog, which matches
     * scalingRatioDialogTitle$ below.
     */
    public static final String manualScalingRatioActionName$ = "Set Scaling Ratio…";
    /**
     * The "%s" slot takes the caller's text, as does the "(%s)" in legendEntryDescriptionText$.
     */
    public static final String overlayInfoLinesSpectrumArea$ = "%s (spectrum area)";

    // overlay scaling dialogs
    public static final String rescaleOverlayDialogLabel$ = "Rescale Overlay";
    public static final String defaultScalingLabel$ = "Default regions";
    public static final String customScalingLabel$ = "Custom regions:";
    public static final String scalingRatioDialogTitle$ = "Scaling Ratio";
    public static final String scalingRatioLabel$ = "Scaling ratio:";

    // legend entries
    public static final String legendColorPickerToolTipText$ = "Change the line color";
    public static final String legendVisibilityCheckboxToolTipText$ = "Show or hide this line";
    public static final String legendEntryDescriptionText$ = "(%s)";

    // spline baseline settings
    public static final String bcSettingsWhitLambdaLabel$ = "Baseline stiffness (λ):";
    /**
     * The three slider marks for the baseline stiffness, from the flexible end to the stiff end.
     */
    public static final String bcSettingsWhitLambdaSliderLowTxt$ = "Flexible";
    public static final String bcSettingsWhitLambdaSliderNormalTxt$ = "Normal";
    public static final String bcSettingsWhitLambdaSliderHighTxt$ = "Stiff";
    public static final String bcSettingsBreakpointFreqLabel$ = "Breakpoint frequency:";
    /**
     * The breakpoint frequency choices in rising order, ending with a user-defined choice.
     */
    public static final String bcSettingsBreakpointFreqLowItemTxt$ = "Low";
    public static final String bcSettingsBreakpointFreqNormalItemTxt$ = "Normal";
    public static final String bcSettingsBreakpointFreqHighItemTxt$ = "High";
    public static final String bcSettingsBreakpointFreqVhighItemTxt$ = "Very high";
    public static final String bcSettingsBreakpointFreqExtremeItemTxt$ = "Extreme";
    public static final String bcSettingsBreakpointFreqCustomItemTxt$ = "User-defined";
    public static final String legendShowHideAllOverlaysActionName$ = "Show or Hide All Overlays";

    private BatchLabels()
    {
    }
}
