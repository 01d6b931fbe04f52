/*
 * Holds the fixed English texts of the Profiler as string constants: menu action names, their
 * keyboard shortcuts, dialog and status texts, undo and redo menu names, and the steps of the
 * batch wizards. Many texts carry format placeholders, %d for counts and %s for names, factors or
 * other texts, so callers fill them in before showing them. A text holding "||" has two forms, the
 * first for one item and the second for several. A "[bold|...]" span marks text to show in bold.
 * The class is never instantiated; every member is a static constant.
 */
package bratenia.ccma.profiler2;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the Profiler: its actions, dialogs and batch wizards.
 */
public final class Messages extends PeakStrings
{
    // file actions
    public static final String openSpectrumOpenActionName$ = "Open…";
    /**
     * Shortcuts use JavaFX key-combination syntax, where Shortcut is the platform's command key,
     * Ctrl on most systems and Cmd on macOS.
     */
    public static final String openSpectrumOpenActionHotKey$ = "Shortcut+O";
    public static final String saveCNXFileSaveActionName$ = "Save";
    public static final String saveCNXFileSaveActionHotKey$ = "Shortcut+S";
    public static final String saveCNXFileSaveAsActionName$ = "Save As…";
    public static final String closeSpectrumActionName$ = "Close";
    public static final String closeSpectrumActionHotKey$ = "Shortcut+W";
    public static final String importProfileActionName$ = "Import Profile…";
    public static final String importMetaProfileActionName$ = "Import Meta Profile…";
    public static final String exportProfiledPackActionName$ = "Profiled Compound Pack";
    public static final String exportCompoundTableActionName$ = "Export Compound Table…";
    public static final String exportDataActionName$ = "Export Concentrations…";
    public static final String exportDMActionName$ = "Export for DiscoverM…";
    /**
     * The %s takes a name supplied at run time, so the menu item reads, for example, "Send to
     * Processor" without this class fixing the target's name.
     */
    public static final String sendToProcessorActionName$ = "Send to %s";
    public static final String sendToProcessorActionHotKey$ = "Shortcut+Shift+P";
    public static final String exitProfilerActionName$ = "Exit Profiler";

    // selection and view actions
    public static final String selectAllActionName$ = "Select All";
    public static final String selectAllActionHotKey$ = "Shortcut+A";
    public static final String rememberSelectionActionName$ = "Remember Selection";
    public static final String restoreSelectionActionName$ = "Restore Selection";
    public static final String restoreSelectionActionHotkey$ = "Shortcut+R";
    /**
     * The toggle's name and its Shortcut+Shift+T shortcut go together as one pair; a name without
     * a matching HotKey constant has no shortcut here.
     */
    public static final String toggleEnforceXformWindowsActionName$ = "Enforce Transform Windows";
    public static final String toggleEnforceXformWindowsActionHotKey$ = "Shortcut+Shift+T";
    public static final String toggleClusterNavigatorActionName$ = "Cluster Navigator";
    public static final String filterCompoundActionName$ = "Filter Compounds by Location…";

    // fitting actions
    public static final String snapOnSumLine$ = "Snap on Sum Line";
    public static final String snapOnSubtractionLine$ = "Snap on Subtraction Line";
    public static final String autofitMenuName$ = "Automated Fit";
    /**
     * The three fit shortcuts share letters: the legacy automated fit takes Shift+F, while the
     * quick fit adds Shift to the plain fit's L.
     */
    public static final String autofitLegacyHotKey$ = "Shortcut+Shift+F";
    public static final String fitConcentrationsMenuName$ = "Fit Concentrations…";
    public static final String autofitSelectedHotKey$ = "Shortcut+L";
    public static final String fitConcentrationsNoGUIMenuName$ = "Fit Concentrations (Quick)";
    public static final String autofitQuickSelectedHotKey$ = "Shortcut+Shift+L";
    public static final String clearTransforms$ = "Clear Transforms";
    public static final String clearConcentrations$ = "Clear Concentrations";
    public static final String clearFitClearSelectedActionName$ = "Clear Fit";
    public static final String resetCompoundActionName$ = "Reset Compound";
    /**
     * Shift tells this shortcut apart from the plain Shortcut+R that restores the selection, so
     * both can be bound at once.
     */
    public static final String resetCompoundActionHotkey$ = "Shortcut+Shift+R";
    public static final String proposepH$ = "Propose pH";
    public static final String spectralBinningActionName$ = "Spectral Binning…";
    public static final String regenerateSumLineActionName$ = "Regenerate Sum Line";
    public static final String calculateMatchFactors$ = "Calculate Match Factors";
    public static final String calculateConcConfInterval$ = "Calculate Concentration Confidence Intervals";
    /**
     * Shown while the concentration fit runs; it matches the fit's menu name so the user can tell
     * which task is waiting.
     */
    public static final String autofitDelayDialogText$ = "Fitting the concentrations…";
    /**
     * Undo and redo names come in pairs for one command, so a change to one wording should be made
     * to its partner too.
     */
    public static final String undoLinearFitCommandName$ = "Undo Fit Concentrations";
    public static final String redoLinearFitCommandName$ = "Redo Fit Concentrations";
    /**
     * Refers to the text kept in the core batch labels, so both places show the same wording and
     * one edit changes both.
     */
    public static final String noResultingNetRegionsErr$ = bratenia.ccma.core.BatchLabels.noResultingNetRegionsErr$;

    // snapping results
    public static final String autofitUndoMenuName$ = "Undo Snap Compounds";
    public static final String autofitRedoMenuName$ = "Redo Snap Compounds";
    /**
     * The count picks the form: 1 gives "1 Compound Snapped", 3 gives "3 Compounds Snapped".
     */
    public static final String snapSuccessDialogTitle$ = "%d Compound Snapped||%d Compounds Snapped";
    /**
     * The three counts are the peaks snapped, all peaks and the compounds. The two forms differ
     * only in "compound" versus "compounds", so the compound count picks the form: 5, 8 and 2 give
     * "Snapped 5 of 8 peaks, in 2 compounds."
     */
    public static final String snapSuccessDialogText$ = "Snapped %d of %d peaks, in %d compound.||Snapped %d of %d peaks, in %d compounds.";
    /**
     * The %d is the peak count and the %s is a name; 1 peak gives the first form, "Snapped 1 peak
     * of ...".
     */
    public static final String snapSuccessStatusText$ = "Snapped %d peak of %s||Snapped %d peaks of %s";

    // stars, pins, colors
    public static final String adjustStarsAddStarActionName$ = "Star";
    public static final String adjustStarsUnstarActionName$ = "Unstar";
    public static final String adjustPinsAddPinActionName$ = "Pin";
    public static final String adjustPinsUnpinActionName$ = "Unpin";
    public static final String adjustColorsAssignActionName$ = "Assign Color";
    public static final String chooseColorActionName$ = "Choose Color…";
    public static final String adjustColorsClearActionName$ = "Clear Custom Color";

    // concentrations
    public static final String adjustConcMaximumActionName$ = "Check Maximum Concentrations";
    public static final String adjustConcScaleActionName$ = "Scale Concentrations…";
    public static final String adjustConcScaleDialogTitle$ = "Scale Concentrations";
    public static final String adjustConcScaleDialogText$ = "Scale factor:";
    /**
     * The %s takes the maximum, already formatted, so the caller sets its digits and unit.
     */
    public static final String adjustConcScaleDialogTooHighStatusText$ = "The scaled concentration would exceed the maximum of %s.";
    /**
     * A factor of exactly 1 leaves the concentrations unchanged, so this text explains why nothing
     * would happen.
     */
    public static final String adjustConcScaleDialogNeutralStatusText$ = "A scale factor of 1 changes nothing.";

    // filter compounds dialog
    public static final String filterCompoundsDialogTitle$ = "Filter Compounds by Location";
    public static final String filterCompoundsDialogText2$ = "Show the compounds with a peak:";
    public static final String filterCompoundsDialogMultiLabel$ = "between";
    public static final String filterCompoundsDialogSingleLabel$ = "at";
    public static final String filterCompoundsDialogPpmLabel$ = "ppm";
    /**
     * The tip gives the search-field form of both modes of the dialog: a single value after @
     * matches the "at" choice, two values match the "between" range.
     */
    public static final String filterCompoundsDialogText1$ = "Tip: typing [bold|@ 3.2] or [bold|@ 3.1 3.3] in the search field filters the same way.";

    // welcome dialog
    public static final String welcomeDialogMainText$ = "Welcome to the Profiler: identify the compounds of a spectrum and fit their concentrations.\n\nThe guide at %s helps you get started. To try it out: %s";
    public static final String welcomeDialogSampleText$ = "Sample spectrum";
    public static final String welcomeDialogBenchtopSampleText$ = "Sample benchtop spectrum";

    // batch actions and wizard titles
    public static final String batchEditActionName$ = "Batch Edit…";
    public static final String batchImportProfileActionName$ = "Batch Import Profile…";
    public static final String batchLinearFitActionName$ = "Batch Concentration Fit…";
    public static final String batchLegacyAutoFitActionName$ = "Batch Automated Fit (Legacy)…";
    public static final String batchAutoFitActionName$ = "Batch Automated Fit…";
    public static final String batchSnapCompoundActionName$ = "Batch Compound Snapping…";
    public static final String batchAlignActionName$ = "Batch Spectral Alignment…";
    public static final String batchEditWizardTitle$ = "Batch Edit";
    public static final String batchAutoFitWizardTitle$ = "Batch Automated Fit";

    // batch wizards, step 1: files
    public static final String batchEditWiz1Summary$ = "Choose the spectra to edit";
    public static final String batchAutoFitWiz1Summary$ = "Choose the spectra to fit";
    public static final String batchAlignTitle$ = "Choose the spectra to align";
    public static final String batchEditWiz1SourceChooserTitleText$ = "Choose Spectra to Edit";
    public static final String batchAutoFitWiz1SourceChooserTitleText$ = "Choose Spectra to Snap";
    public static final String batchLegacyAutoFitWiz1SourceChooserTitleText$ = "Choose Spectra for the Automated Fit (Legacy)";
    public static final String batchCompleteAutoFitWiz1SourceChooserTitleText$ = "Choose Spectra for the Automated Fit";
    public static final String batchLinearFitWiz1SourceChooserTitleText$ = "Choose Spectra for the Concentration Fit";
    public static final String batchAlignWiz1SourceChooserTitleText$ = "Choose Spectra to Align";
    public static final String exportPDataWiz1TargetChooserTitle$ = "Save the Report As";
    public static final String batchAutoFitReportTitle$ = "Report file:";
    public static final String batchEditWiz1ScanningDelayMsg$ = "Looking for CNX files…";
    public static final String batchEditWiz1NoFilesChosenMsg$ = "Choose one or more CNX files or folders.";
    public static final String batchEditWiz1NoCNXChosenMsg$ = "The chosen files and folders contain no CNX files.";
    /**
     * The one-file form spells out the 1 and has no placeholder, so only the plural form uses the
     * count passed in.
     */
    public static final String batchEditWiz1SomeCNXChosenMsg$ = "1 CNX file will be edited.||%d CNX files will be edited.";
    public static final String batchAutoFitWiz1SomeCNXChosenMsg$ = "1 CNX file will be fit.||%d CNX files will be fit.";
    public static final String batchAlignWiz1SomeCNXChosenMsg$ = "1 CNX file will be aligned.||%d CNX files will be aligned.";
    /**
     * Unlike the file counts above, both forms here keep %d, so the same count fills either one.
     */
    public static final String batchWritePermissionIssuesTest$ = "%d CNX file cannot be written.||%d CNX files cannot be written.";

    // batch edit, step 2: operation
    public static final String batchEditWiz2Summary$ = "Choose the operation";
    public static final String batchEditWiz2starCheckbox$ = "Star the compounds";
    public static final String batchEditWiz2PinCheckbox$ = "Pin the compounds";
    public static final String batchEditWiz2colorCheckbox$ = "Color the compounds:";
    public static final String batchEditWiz2scaleConcCheckbox$ = "Scale the concentrations by:";
    public static final String batchEditWiz2clearCheckbox$ = "Clear stars, pins, colors or fits";
    public static final String batchEditWiz2NeutralScaleMsg$ = "A scale factor of 1 changes nothing: enter another value.";
    public static final String batchEditWiz2ReadingProfiledDelayMsg$ = "Reading the profiled CNX file…";
    public static final String batchEditWiz2aSummary$ = "Choose what to clear";
    public static final String batchEditWiz2aClearAllChoice$ = "Clear everything";
    public static final String batchEditWiz2aClearOnlyChoice$ = "Clear only:";
    public static final String batchEditWiz2aClearFitCheckbox$ = "Fits";
    public static final String batchEditWiz2aClearStarsCheckbox$ = "Stars";
    public static final String batchEditWiz2aClearPinsCheckbox$ = "Pins";
    public static final String batchEditWiz2aClearColorsCheckbox$ = "Custom colors";
    public static final String batchEditWiz2aNoClearOpsMsg$ = "Choose at least one thing to clear.";

    // batch edit, step 3: compound source
    public static final String batchEditWiz3Summary$ = "Choose the compounds to %s";
    public static final String batchEditWiz3FitSummaryString$ = "fit";
    public static final String batchEditWiz3SnapSummaryString$ = "snap";
    public static final String batchEditWiz3StarSummaryString$ = "star";
    public static final String batchEditWiz3PinSummaryString$ = "pin";
    public static final String batchEditWiz3ColorSummaryString$ = "color";
    public static final String batchEditWiz3ScaleSummaryString$ = "scale";
    public static final String batchEditWiz3ClearSummaryString$ = "clear";
    public static final String batchEditWiz3allProfiledChoice$ = "All profiled compounds of each file";
    public static final String batchEditWiz3refCompsChoice$ = "Reference compounds for";
    /**
     * The %d is a frequency in MHz, so 600 shows as "600 MHz" in the combo box of reference
     * compound sets.
     */
    public static final String batchEditWiz3refCompsComboText$ = "%d MHz";
    public static final String batchEditWiz3compoundSetChoice$ = "Compound set:";
    public static final String batchEditWiz3fromProfiledCNXChoice$ = "Compounds profiled in this CNX file:";
    public static final String batchEditWiz3transformsFromProfiledCheckboxTxt$ = "Start from the compound transforms of this file";
    public static final String batchEditWiz3chooseProfiledCNXMsg$ = "Choose a profiled CNX file.";
    public static final String batchEditWiz3badProfiledCNXMsg$ = "The chosen file is not a profiled CNX file.";
    public static final String batchEditWiz3noProfiledCompsMsg$ = "The chosen file has no profiled compounds.";
    public static final String batchEditWiz3emptyCompSetMsg$ = "The chosen compound set is empty.";
    public static final String batchEditWiz3ProfiledInBatchOperationMsg$ = "The chosen file is also one of the files to process.";
    /**
     * The same MHz value as the combo box fills the %d, telling the user that the reference set
     * will be installed before the next step.
     */
    public static final String batchEditWiz3RefCompsToInstallMsg$ = "The reference compounds for %d MHz will be installed first.";
    /**
     * Shown under the source choice; 1 gives "1 compound available", 12 gives "12 compounds
     * available".
     */
    public static final String batchEditWiz3NumCompsMsg$ = "%d compound available||%d compounds available";

    // batch edit, step 4: compounds
    public static final String batchEditWiz4Summary$ = "Choose the compounds";
    public static final String batchEditWiz4ExcludeListTitle$ = "Compounds to leave out";
    public static final String batchEditWiz4ExcludeFitListTitle$ = "Compounds not to fit";
    public static final String batchEditWiz4ExcludeSnapListTitle$ = "Compounds not to snap";
    public static final String batchEditWiz4ExcludeImportListTitle$ = "Compounds not to import";
    public static final String batchEditWiz4FitListTitle$ = "Compounds to fit";
    public static final String batchEditWiz4SnapListTitle$ = "Compounds to snap";
    public static final String batchEditWiz4ImportListTitle$ = "Compounds to import";
    public static final String batchEditWiz4StarListTitle$ = "Compounds to star";
    public static final String batchEditWiz4PinListTitle$ = "Compounds to pin";
    public static final String batchEditWiz4ColorListTitle$ = "Compounds to color";
    public static final String batchEditWiz4ScaleListTitle$ = "Compounds to scale";
    public static final String batchEditWiz4ClearListTitle$ = "Compounds to clear";
    public static final String batchEditWiz4IgnoreFitCheckbox$ = "Ignore existing fits and fit again";
    public static final String batchEditWiz4InstallRefCompsDelayMsg$ = "Installing the reference compounds…";
    public static final String batchEditWiz4NoCompoundsMsg$ = "Choose one or more compounds.";
    public static final String batchEditWiz4NumCompoundsMsg$ = "%d compound chosen||%d compounds chosen";

    // batch edit, step 5: summary (markup)
    public static final String batchEditWiz5Summary$ = "Summary";
    /**
     * The bold span covers only the label, and the %s takes one of the action descriptions that
     * follow.
     */
    public static final String batchEditWiz5ActionDescTxt$ = "[bold|Action:] %s";
    public static final String batchEditWiz5StarDescTxt$ = "Star %d compound.||Star %d compounds.";
    public static final String batchEditWiz5PinDescTxt$ = "Pin %d compound.||Pin %d compounds.";
    public static final String batchEditWiz5ColorDescTxt$ = "Color %d compound.||Color %d compounds.";
    /**
     * Both placeholders are %s: the first takes the scale factor and the second a count or the
     * word "all", so the text can read "Scale the concentrations by 2 for all compounds."
     */
    public static final String batchEditWiz5ScaleDescTxt$ = "Scale the concentration by %s for %s compound.||Scale the concentrations by %s for %s compounds.";
    public static final String batchEditWiz5AllTxt$ = "all";
    /**
     * The %d is the number of compounds whose profiles are imported and the %s the file they come
     * from.
     */
    public static final String batchEditWiz5ProfileDesc$ = "Import the profile of %d compound from %s.||Import the profiles of %d compounds from %s.";
    /**
     * The first %s takes the cleared items joined with the word "and" from the constants below,
     * the second a count or "all", as in "Clear the stars and pins of all compounds."
     */
    public static final String batchEditWiz5ClearDescTxt$ = "Clear the %s of %s compound.||Clear the %s of %s compounds.";
    public static final String batchEditWiz5ClearFitsTxt$ = "fits";
    public static final String batchEditWiz5ClearStarsTxt$ = "stars";
    public static final String batchEditWiz5ClearPinsTxt$ = "pins";
    public static final String batchEditWiz5ClearColorsTxt$ = "custom colors";
    public static final String batchEditWiz5ClearAndTxt$ = "and";
    /**
     * Three wordings describe a fit: one for a chosen count and two for all profiled compounds,
     * one for the concentration fit and one for the automated fit.
     */
    public static final String batchEditWiz5FitDescTxt$ = "Fit %d compound.||Fit %d compounds.";
    public static final String batchEditWiz5FitDescTxt2$ = "Fit the concentrations of all profiled compounds.";
    public static final String batchEditWiz5FitDescTxt3$ = "Fit all profiled compounds automatically.";
    public static final String batchSnapWiz5FitDescTxt$ = "Snap all profiled compounds.";
    public static final String batchSnapWiz5FitDescTxt2$ = "Snap %d compound.||Snap %d compounds.";
    /**
     * The two halves here are alternatives rather than counts: the first keeps existing fits, the
     * second discards them and fits again, matching the "Ignore existing fits" checkbox.
     */
    public static final String batchEditClobberFitsDescTxt$ = "Compounds that are already fit are left as they are.||Existing fits are discarded and the compounds are fit again.";
    public static final String batchEditFitWarning1$ = "Only the listed compounds are fit; the others keep their concentrations.";
    public static final String batchEditFitWarning2$ = "The new concentrations replace those stored in the files.";
    public static final String batchSnapFitWarning1$ = "Only the listed compounds are snapped.";
    public static final String batchSnapFitWarning2$ = "Snapping moves the peaks of the compounds and refits their concentrations.";
    /**
     * The warnings state what the batch operation overwrites, since the summary step is the last
     * one before Finish starts it.
     */
    public static final String batchImportProfileWarn1$ = "The fits stored in the target files are discarded.";
    public static final String batchImportProfileWarn2$ = "The existing profiles of the target files are removed before the import.";
    /**
     * Bold, because files are edited in place and the summary is the last step before the change.
     */
    public static final String batchEditBackupWarning$ = "[bold|The files are changed in place: keep a backup copy.]";
    public static final String batchEditWiz5FilesDescTxt$ = "It will be applied to %d CNX file.||It will be applied to %d CNX files.";
    public static final String batchEditWiz5FinishDescTxt$ = "Click Finish to start.";
    /**
     * The %s takes the scale factor, so the undo menu reads, for example, "Undo Scale
     * Concentrations by 0.5".
     */
    public static final String undoConcScaleName$ = "Undo Scale Concentrations by %s";
    public static final String redoConcScaleName$ = "Redo Scale Concentrations by %s";
    public static final String undoConcMaximumName$ = "Undo Check Maximum Concentrations";
    public static final String redoConcMaximumName$ = "Redo Check Maximum Concentrations";
    public static final String undoConcNudgeName$ = "Undo Change Concentration";
    public static final String redoConcNudgeName$ = "Redo Change Concentration";
    public static final String undoClusterMoveName$ = "Undo Move Clusters";
    public static final String redoClusterMoveName$ = "Redo Move Clusters";
    public static final String undoAutoFitName$ = "Undo Automated Fit";
    public static final String redoAutoFitName$ = "Redo Automated Fit";
    /**
     * Shown when none of the chosen compounds can be fitted, so no fit runs at all.
     */
    public static final String noFittableCompoundsText$ = "None of the compounds to fit is a library compound on the spectrum.";
    public static final String autoFitFailedText$ = "The concentrations of the selected compounds could not be fitted.";
    /**
     * The count is the number of compounds summed into the line; 1 picks the singular form.
     */
    public static final String sumLineRegeneratedText$ = "Sum line regenerated from %d compound.||Sum line regenerated from %d compounds.";
    /**
     * Column headings of the match-factor table, separated by "|": three columns, the last shown
     * in percent.
     */
    public static final String matchFactorColumns$ = "Compound|Concentration|Match factor (%)";
    /**
     * Four "|"-separated headings: compound, concentration and the two bounds of the 95 %
     * interval.
     */
    public static final String confIntervalColumns$ = "Compound|Concentration|Lower (95 %)|Upper (95 %)";

    /**
     * The private constructor keeps the class from being instantiated; its texts are read only
     * through the static fields.
     */
    private Messages()
    {
    }
}
