package bratenia.ccma.export.license;

import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.utils.FileUtils;
import bratenia.utils.fx.UiThread;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Models information needed by the {@link ExportPage} and its steps.
 */
public final class ExportModel
extends WizardModel {

    public enum ExportProperty {
        /**
         * Denotes a change to the array of chosen files/dirs for export.
         */
        CHOSEN_FILES,
        /**
         * Denotes a change to the set of files with license info to be exported.
         */
        CNXLIC_FILES,
        /**
         * Denotes a change to the path of the output dir.
         */
        OUTPUT_DIR,
        /**
         * Denotes a change to the path of the output file that gets populated with the license info taken from the
         * {@link #CNXLIC_FILES}.
         */
        TARGET_FILE,
        /**
         * Denotes a change to the file for whom the longest filename was found.
         */
        MAX_FILENAME_FOUND
    }

    // Initialize to defaults.
    private Path[] chosenFiles = new Path[] {};
    /**
     * Starts empty and only ever holds an immutable set, so getLicenseFiles can return it without
     * copying.
     */
    private Set<Path> licenseFiles = Collections.emptySet();
    private Path outputDir = null;
    private Path targetFile = null;


    /**
     * Creates an instance.
     */
    ExportModel() {}


    @Override
    public void reset() {
        super.reset();
    }


    /**
     * {@inheritDoc}
     * <p>
     * Provides the number of chosen files, the number of license files and the target file.
     *
     * @see WizardModel#getSummary()
     */
    @Override
    public String getSummary() {
        final int nLicenseFiles = licenseFiles.size();
        return "   Chosen Files:                  " + getChosenFiles().length + "\n"
               + "   Source Spectra:                " + nLicenseFiles + "\n"
               + "   Target File:            " + getTargetFile();
    }


    /**
     * Returns the files chosen by the user for export, or an empty array if none.
     */
    /* default */ Path[] getChosenFiles() {
        // Never null, because both the initializer and setChosenFiles store an array.
        assert chosenFiles != null;
        // Cloned so callers cannot change the model's array.
        return chosenFiles.clone();
    }


    /**
     * Sets the files chosen by the user for export; {@code null} is treated as an empty array.
     */
    /* default */ void setChosenFiles(Path[] chosenFiles) {
        // Cloned before the hand-off so later changes to the caller's array stay out of the model;
        // null becomes an empty array.
        final Path[] files = chosenFiles == null ? new Path[] {} : chosenFiles.clone();

        UiThread.run(() -> {
            // Arrays.equals is order-sensitive, so the same files in a new order fire CHOSEN_FILES
            // again.
            if (!Arrays.equals(files, this.chosenFiles)) {
                this.chosenFiles = files;
                fireChange(ExportProperty.CHOSEN_FILES);
            }
        });
    }


    /**
     * Sets the target file in which to write the exported license file data.
     *
     * @see #getTargetFile()
     */
    /* default */ void setTargetFile(Path targetFile) {
        UiThread.run(() -> {
            // Null is allowed and means no target; ChooseFilesStep then treats the step as
            // incomplete.
            if (!FileUtils.equal(targetFile, this.targetFile)) {
                this.targetFile = targetFile;
                fireChange(ExportProperty.TARGET_FILE);
            }
        });
    }


    /**
     * Returns the target file in which to write the exported license file data.
     *
     * @see #setTargetFile(Path)
     */
    public Path getTargetFile(){
        return targetFile;
    }


    /**
     * Returns the set of files with license info to be exported, or an empty set if none.
     */
    public Set<Path> getLicenseFiles() {
        return licenseFiles;
    }


    /**
     * Sets the set of files with license info to be exported; {@code null} is treated as an empty set.
     *
     * @see #getLicenseFiles()
     */
    /* default */ void setLicenseFiles(Set<Path> licenseFiles) {
        if (licenseFiles == null) {
            licenseFiles = new HashSet<>();
        }

        // ImmutableSet.copyOf also rejects null elements with a NullPointerException.
        final ImmutableSet<Path> files = ImmutableSet.copyOf(licenseFiles);
        UiThread.run(() -> {
            // Set equality ignores order, so an equal set fires no CNXLIC_FILES event.
            if (!files.equals(this.licenseFiles)) {
                this.licenseFiles = files;
                fireChange(ExportProperty.CNXLIC_FILES);
            }
        });
    }
}
