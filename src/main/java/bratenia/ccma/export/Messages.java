/*
 * Holds the export wizard's texts as constants.
 */
package bratenia.ccma.export;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the export wizards.
 */
public final class Messages extends PeakStrings
{
    public static final String exportWizardTargetChooserTitle$ = "Export License Information To";
    /**
     * The part before || is the form for one file, the part after it the form for several files.
     */
    public static final String exportWizardOutputFilefieldText$ = "Export to this file:||Export to these files:";
    /**
     * The %d in the second form takes the file count.
     */
    public static final String exportWizardWillExportInfoText$ = "The information of 1 license file will be exported.||The information of %d license files will be exported.";
    public static final String exportWizardScanningDirsText$ = "Scanning the chosen files and folders for license files…";

    private Messages()
    {
    }
}
