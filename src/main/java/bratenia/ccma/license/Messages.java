/*
 * Holds the License Manager's visible texts as string constants. These are the undo and redo menu
 * names of its edits, the texts of the licence-information export, the labels, tooltips and
 * messages of the editor pane, the texts for opening and saving, and the menu labels. Some are
 * format patterns with %d or %s placeholders. Those with || give a singular form before the bars
 * and a plural form after them. The class only supplies constants and cannot be created.
 */
package bratenia.ccma.license;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the License Manager.
 */
public final class Messages extends PeakStrings
{
    // undo and redo menu names
    public static final String applyFeatureGroupUndoMenuName$ = "Undo Apply Feature Group";
    /**
     * Undo and redo names come in pairs, one pair for each kind of change in the editor, each
     * naming the same change.
     */
    public static final String applyFeatureGroupRedoMenuName$ = "Redo Apply Feature Group";
    public static final String changeActivationKeyUndoMenuName$ = "Undo Change Activation Key";
    public static final String changeActivationKeyRedoMenuName$ = "Redo Change Activation Key";
    public static final String changeEditionStringUndoMenuName$ = "Undo Change Edition";
    public static final String changeEditionStringRedoMenuName$ = "Redo Change Edition";
    public static final String changeExpiryDateUndoMenuName$ = "Undo Change Expiry Date";
    public static final String changeExpiryDateRedoMenuName$ = "Redo Change Expiry Date";
    public static final String changeLicenseFeatureUndoMenuName$ = "Undo Change Features";
    public static final String changeLicenseFeatureRedoMenuName$ = "Redo Change Features";
    public static final String changeLicenseVersionUndoMenuName$ = "Undo Change Version";
    public static final String changeLicenseVersionRedoMenuName$ = "Redo Change Version";
    public static final String changeLicenseeUndoMenuName$ = "Undo Change Licensee";
    public static final String changeLicenseeRedoMenuName$ = "Redo Change Licensee";
    public static final String changeNumberCPUsUndoMenuName$ = "Undo Change Number of CPUs";
    public static final String changeNumberCPUsRedoMenuName$ = "Redo Change Number of CPUs";

    // export of license information
    public static final String exportLicInfoErrorDialogText$ = "The license information could not be exported: the target file cannot be written.";
    /**
     * The failure texts are for an error dialog and a status bar message. The success texts that
     * follow make up the completion dialog.
     */
    public static final String exportLicInfoErrorDialogTitle$ = "Export Failed";
    public static final String exportLicInfoFailedStatusBarText$ = "Export of license information failed";
    public static final String exportLicInfoSucceededStatusBarText$ = "License information exported";
    public static final String exportLicInfoSuccessDialogTitle$ = "Export Complete";
    /**
     * This takes four %d values, the exported count and then the total for each form. The part
     * before || reads for one file, for example "1 of 1 license file was exported.", and the part
     * after it for more than one.
     */
    public static final String exportLicInfoSuccessDialogText$ = "%d of %d license file was exported.||%d of %d license files were exported.";
    /**
     * This heads a list of the files that could not be read.
     */
    public static final String exportLicInfoSuccessDialogSomeFailedText$ = "These files could not be read:";
    /**
     * Its %d is the number of unread files left after the ones already listed.
     */
    public static final String exportLicInfoSuccessDialogMoreFailedText$ = "and %d more";
    /**
     * This takes two %s values, filled in the order they appear.
     */
    public static final String exportLicInfoSuccessDialogOutputText$ = "The information was written to %s in %s.";

    // the editor pane
    public static final String licensePaneActivationKeyLabelText$ = "Activation key:";
    /**
     * Five groups of five characters plus four dashes make the 29 characters that the
     * incomplete-key message asks for.
     */
    public static final String licensePaneActivationKeyTooltip$ = "The key that activates the application: five groups of five letters or digits, separated by dashes.";
    public static final String licensePaneLicenseeLabelText$ = "Licensee:";
    public static final String licensePaneLicenseeTooltip$ = "The person or organisation the license is issued to.";
    public static final String licensePaneLCPULabelText$ = "Number of CPUs:";
    public static final String licensePaneLCPUTooltip$ = "The number of processors the licensed application may use.";
    public static final String licensePaneVersionLabelText$ = "Version:";
    public static final String licensePaneVersionTooltip$ = "The version of the application the license is for.";
    public static final String licensePaneExpiresRadioText$ = "Expires:";
    /**
     * The yyyy-MM-dd pattern shown here is the same one the invalid-expiry message asks for.
     */
    public static final String licensePaneExpiresTooltip$ = "The last day the license is valid (yyyy-MM-dd); the context menu offers common periods.";
    public static final String licensePaneNeverExpiresRadioText$ = "Never";
    public static final String licensePaneNeverExpiresTooltip$ = "The license never expires.";
    /**
     * Each period link has a name and a tooltip, and both count from today.
     */
    public static final String licensePaneExpiry30DaysLinkName$ = "30 days from today";
    public static final String licensePaneExpiry30DaysLinkTooltip$ = "Expire 30 days from today";
    public static final String licensePaneExpiry6MonthsLinkName$ = "6 months from today";
    public static final String licensePaneExpiry6MonthsLinkTooltip$ = "Expire 6 months from today";
    public static final String licensePaneExpiry1YearLinkName$ = "1 year from today";
    public static final String licensePaneExpiry1YearLinkTooltip$ = "Expire 1 year from today";
    /**
     * This is the tooltip of the choice of a predefined feature group for the version.
     */
    public static final String licensePanePredefinedConfigTooltip$ = "A predefined group of features for the license's version.";
    public static final String licensePaneCustomConfigRadioText$ = "Custom";
    public static final String licensePaneCustomConfigTooltip$ = "Choose the edition and the features one by one.";
    public static final String licensePaneEditionLabelText$ = "Edition:";
    public static final String licensePaneEditionTooltip$ = "The edition name shown by the licensed application.";
    /**
     * Each feature has its own tooltip. Most allow a part of the application, and the last ones
     * restrict it.
     */
    public static final String licensePaneFeatureDebugTooltip$ = "Allows debugging the application.";
    public static final String licensePaneFeatureProfilerTooltip$ = "Allows using the Profiler.";
    public static final String licensePaneFeatureCustomizerTooltip$ = "Allows using the Customizer.";
    public static final String licensePaneFeatureSimulatorTooltip$ = "Allows using the Simulator.";
    public static final String licensePaneFeatureLibmanTooltip$ = "Allows using the Library Manager.";
    public static final String licensePaneFeatureProcessorTooltip$ = "Allows using the Processor.";
    public static final String licensePaneFeatureCMXAuthoringTooltip$ = "Allows authoring compound (CMX) files.";
    public static final String licensePaneFeatureLicmanTooltip$ = "Allows using the License Manager.";
    public static final String licensePaneFeatureBetaTooltip$ = "Shows the features still in beta.";
    public static final String licensePaneFeatureProfilerSaveTooltip$ = "Allows saving in the Profiler.";
    public static final String licensePaneFeatureCustomizerSaveTooltip$ = "Allows saving in the Customizer.";
    public static final String licensePaneFeatureSimulatorSaveTooltip$ = "Allows saving in the Simulator.";
    public static final String licensePaneFeatureProcessorSaveTooltip$ = "Allows saving in the Processor.";
    public static final String licensePaneFeatureInternalUpdaterTooltip$ = "Allows updating the application from inside.";
    public static final String licensePaneFeatureProcBatchImportTooltip$ = "Allows importing many spectra at once in the Processor.";
    public static final String licensePaneFeatureProcBatchProcessTooltip$ = "Allows processing many spectra at once in the Processor.";
    public static final String licensePaneFeatureProfSpecBinningTooltip$ = "Allows spectral binning in the Profiler.";
    public static final String licensePaneFeatureProfBatchEditTooltip$ = "Allows editing many profiles at once in the Profiler.";
    public static final String licensePaneFeatureProfDMExportTooltip$ = "Allows exporting concentrations for DiscoverM.";
    /**
     * Its %d is the number of compounds the fitting is limited to.
     */
    public static final String licensePaneFeatureProfEvalFittingTooltip$ = "Restricts the Profiler's fitting to %d compounds, as in an evaluation.";
    public static final String licensePaneFeatureBenchtopTooltip$ = "Restricts the application to benchtop spectrometers.";
    /**
     * 29 is the full length of the key with its dashes.
     */
    public static final String licensePaneIncompleteActKeyMsg$ = "Enter the 29 characters of the activation key.";
    public static final String licensePaneInvalidActKeyMsg$ = "The activation key is not valid.";
    public static final String licensePaneInvalidLicenseeMsg$ = "Enter the licensee.";
    /**
     * This matches a minimum of one CPU.
     */
    public static final String licensePaneInvalidNumberCPUsMsg$ = "The number of CPUs must be at least 1.";
    public static final String licensePaneInvalidEditionMsg$ = "Enter the edition.";
    public static final String licensePaneInvalidFeaturesMsg$ = "Choose at least one feature.";
    public static final String licensePaneInvalidExpiryMsg$ = "Enter a valid expiry date (yyyy-MM-dd), or choose Never.";
    public static final String licensePanePastExpiryMsg$ = "The expiry date is in the past.";
    /**
     * Its %d is the number of days left, and the text before || is the singular form for a single
     * day.
     */
    public static final String licensePaneExpiresInMsg$ = "The license expires in %d day.||The license expires in %d days.";
    /**
     * Its %s is the date the license was saved.
     */
    public static final String licensePaneSaveDateMsg$ = "Saved on %s.";

    // file actions
    public static final String openLicenseDefaultNewFilename$ = "New License";
    /**
     * Delay dialogs show these texts while a license is opened or saved. The chooser titles are
     * separate texts.
     */
    public static final String openLicenseDelayDialogText$ = "Opening the license";
    public static final String openLicenseFileChooserTitle$ = "Open License";
    public static final String saveLicenseDelayDialogText$ = "Saving the license";
    public static final String saveLicenseFileChooserTitle$ = "Save License";

    // the window's menus
    public static final String fileMenuText$ = "File";
    public static final String newMenuItemText$ = "New";
    /**
     * An ellipsis marks the items that open a further dialog before acting.
     */
    public static final String openMenuItemText$ = "Open…";
    public static final String saveMenuItemText$ = "Save";
    public static final String saveAsMenuItemText$ = "Save As…";
    public static final String exportMenuItemText$ = "Export License Information…";
    public static final String closeMenuItemText$ = "Close";
    public static final String editMenuText$ = "Edit";
    public static final String undoMenuItemText$ = "Undo";
    public static final String redoMenuItemText$ = "Redo";

    /**
     * The constructor is private, so the class serves only as a holder of constants.
     */
    private Messages()
    {
    }
}
