/*
 * Holds the English texts of the batch-process wizard's phasing, baseline and files steps as
 * constants read by name; the class cannot be instantiated.
 */
package bratenia.ccma.batch;

import bratenia.ccma.common.text.PeakStrings;

/**
 * Texts of the batch-process wizard steps (automatic phasing, baseline correction).
 */
public final class Messages extends PeakStrings
{
    // automatic phasing step
    public static final String batchProcessWizApSummary$ = "Automatic phasing";
    public static final String batchProcessWizApDescription$ = "Choose how the spectra are phased:";
    public static final String batchProcessWizApDualChoice$ = "Zero- and first-order phase";
    public static final String batchProcessWizApZeroOnlyChoice$ = "Zero-order phase only";

    // baseline correction step
    public static final String batchProcessWizBcSummary$ = "Baseline correction";
    public static final String batchProcessWizBcDescription$ = "Choose the type of baseline to fit to each spectrum:";

    // files step
    public static final String batchProcessWizFilesSummary$ = "Choose the spectra";
    public static final String batchProcessWizFilesChooserTitle$ = "CNX files or folders of them to process:";
    public static final String batchProcessWizNoFilesMsg$ = "No CNX files chosen.";
    /**
     * Singular and plural forms are split by "||"; FilesStep picks one with pluralize(count > 1)
     * and fills %d by printf, so 3 files give "3 CNX files chosen."
     */
    public static final String batchProcessWizFilesMsg$ = "One CNX file chosen.||%d CNX files chosen.";
    public static final String batchProcessWizScanningMsg$ = "Looking for CNX files…";

    private Messages()
    {
    }
}
