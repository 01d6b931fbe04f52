package bratenia.ccma.batchedit.steps;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.profile.StaticProfileGroup;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.ccma.concentration.fitting.AutoFitSettings;
import bratenia.ccma.concentration.fitting.FitSettings;
import bratenia.utils.FileUtils;
import bratenia.utils.RegionParser;
import bratenia.utils.fx.UiThread;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * Data model for class {@link BatchEditWizard}.
 */

@SuppressWarnings({"PMD.TooManyFields", "PMD.GodClass"})
public final class BatchEditModel extends WizardModel
{
    /** Placeholder profile group meaning that all profiled compounds are used. */
    public static final ProfileGroup allProfiled = new ProfileGroup(UUID.fromString("f8562d5e-d61f-4e1f-accb-4ff8f9a79ec6"),
                                                                    "**ALL-PROFILED***", false)
    {
        // Never reports membership. Callers detect this group by identity (==) in isAllProfiled
        // and getSummary, not by asking it for compounds.
        @Override
        public boolean contains(final ClusterId clusterId)
        {
            return false;
        }
    };

    /**
     * Placeholder profile group with no members, used while nothing has been selected.
     */
    @SuppressWarnings("PMD.ImmutableField")
    static final StaticProfileGroup emptyMpSet = new StaticProfileGroup(
            UUID.fromString("ac8fa7d3-81d0-44f3-aebc-b57e90f93910"), "**EMPTY-MP-SET**", new HashSet<>());

    /**
     * Placeholder profile group standing for a reference index that can no longer be found.
     */
    static final class MissingReferenceSet extends ProfileGroup
    {
        final Integer referenceIndex;

        /**
         * The index is embedded in the name, so index 3 gives "**-MISSING-3-REF-SET**" and a null
         * index gives "null" in its place. Every instance shares one UUID.
         */
        MissingReferenceSet(final Integer refIndex)
        {
            super(UUID.fromString("3e3dd1d5-d995-4258-b23e-31ba74a3e139"), "**-MISSING-" + refIndex + "-REF-SET**", false);
            referenceIndex = refIndex;
        }

        /**
         * Never reports membership, whatever the id.
         */
        @Override
        public boolean contains(final ClusterId clusterId)
        {
            return false;
        }
    }

    /** Batch edit properties. */
    public enum Property
    {
        /**
         * Setters pass one of these to fireChanged, and only when the stored value actually
         * changes.
         */
        CHOSEN_FILES, CNX_FILES, EDIT_OPERATION, CUSTOM_COLOR, SCALE_AMOUNT, CLEAR_OPERATIONS, COMPOUND_SRC, COMPOUNDS, IDEAL_TRANSFORMS_MP, IDEAL_TRANSFORMS_SPECTRUM, AUTO_FIT_IGNORE_FIT, WIPE_PROFILE_BEFORE_IMPORTING, SOURCE_PROFILE, IMPORT_PROFILE, LINEAR_FIT, SNAP_COMPOUNDS, AUTOFIT_OPTIONS, OUTPUT_NEXT_TO_SRC, TARGET_FILE, SPECTRAL_ALIGNMENT
    }

    /** Batch edit operation. */
    public enum Operation
    {
        AUTO_FIT, LEGACYAUTO_FIT, STAR, PIN, COLOR, SCALE_CONC, CLEAR, IMPORT_PROFILE, LINEAR_FIT, SNAP_COMPOUNDS, ALIGN_SPECTRA
    }

    /** Batch edit clear target. */
    public enum ClearTarget
    {
        FIT, STAR, PIN, COLOR
    }

    // properties
    private Path[] chosenFiles = new Path[0];
    // Only this empty set or an ImmutableSet from setCnxFiles is ever stored, so the set that
    // getCnxFiles returns cannot be modified.
    private Set<Path> cnxFiles = Collections.emptySet();
    // An empty path stands for "no source chosen". setSourcePath maps null to the same value.
    private Path sourcePath = Paths.get("");
    // Starts as AUTO_FIT, so setting AUTO_FIT on a new model fires no event. The other wizards
    // change it to their own operation.
    private Operation operation = Operation.AUTO_FIT;
    private Color customColor = Color.BLUE;
    // setScaleAmount keeps this at zero or above.
    private double scaleAmount = 1.1;
    private EnumSet<ClearTarget> clearOperations = EnumSet.noneOf(ClearTarget.class);
    // Starts as the empty placeholder, so isEmptyMpSet is true until a source is chosen.
    private ProfileGroup compoundSource = emptyMpSet;
    private Set compounds = Collections.emptySet();
    // Null means no transforms model is chosen. The summary shows the Transforms line only for
    // AUTO_FIT when this is non-null.
    private ClusterModel idealTransformsMp = null;
    private Spectrum idealTransformsSpectrum = null;
    private boolean autoFitIgnoreFit = false;
    private boolean wipeProfileBeforeImporting = false;
    private boolean outputNextToSrc = false;
    private Path targetFile = null;
    // Null means no alignment has been set.
    private Double spectralAlignment = null;

    // The same array instance is handed to the FitSettings that the constructor creates.
    Range[] defaultRegions = new Range[] { new Range(-0.5, 11.5) };
    Range[] excludedRegions;
    private FitSettings linearFit;
    private AutoFitSettings fitOptions;

    /** Constructs {@link BatchEditModel}. */
    BatchEditModel()
    {
        super();

        // fit settings
        final List<Range> excludedRegionsList = new ArrayList<>();
        // The application-wide excluded region always comes first. For example, a preference that
        // parses to two ranges gives three entries, with the AppConfig region at index 0.
        excludedRegionsList.add(AppConfig.EXCLUDED_REGION);
        // Preferences are read once, here. Later preference changes do not reach an existing
        // model.
        Range[] excludedFitRegions = RegionParser.parse(Preferences.getString("profiler.conclinearfit.excludedregions"));
        for(Range excludedRegion : excludedFitRegions)
        {
            excludedRegionsList.add(excludedRegion);
        }
        excludedRegions = excludedRegionsList.toArray(length -> new Range[length]);
        // The stored preference is "unconstrained", so it is negated. A true preference passes
        // false for this argument.
        linearFit = new FitSettings(defaultRegions, excludedRegions,
                                    Preferences.getInt("profiler.conclinearfit.resolution"),
                                    Preferences.getDouble("profiler.conclinearfit.penalty"),
                                    !Preferences.getBoolean("profiler.conclinearfit.unconstrained"),
                                    Preferences.getDouble("profiler.conclinearfit.potconcmultiplier"));
        fitOptions = new AutoFitSettings();

    }

    @Override
    public String getSummary()
    {
        // The CLEAR, COLOR and SCALE_CONC lines appear only for their own operation. The compound
        // count is left out when all profiled compounds are used. A null target file prints as
        // "null".
        return "   CNXFiles:            " + getCnxFiles().size() + "\n" +
               "   Operation:           " + getOperation() + "\n" +
               ((getOperation() == Operation.CLEAR) ? "   Data to Clear:       " + getClearOperations() + "\n" : "") +
               ((getOperation() == Operation.COLOR) ? "   Color Chosen:        " + getCustomColor() + "\n" : "") +
               ((getOperation() == Operation.SCALE_CONC) ? "   Scale Amount:        " +  getScaleAmount() + "\n" : "") +
               "   Src Compound Set:    " + getCompoundSource().getName() +
               (getCompoundSource() == allProfiled ? "" : "\n   Compounds:           " + getCompounds().size()) +
               ((getOperation() == Operation.AUTO_FIT && getIdealTransformsMp() != null)
                     ? ("\n   Transforms:          " + "Chosen from Previously Profiled") : "") +
               ((getOperation() == Operation.AUTO_FIT) ? ("\n   Ignore Fit:          " + autoFitIgnoreFit +" \n" + "TargetFile:                    " + targetFile) : "") +
               "\nOutput Next to Src:            " +  outputNextToSrc;
    }

    /** {@return an array of the files chosen for processing} */
    public Path[] getChosenFiles()
    {
        // Returns a clone, so callers cannot change the stored array.
        return chosenFiles.clone();
    }

    /**
     * Sets an array of the files chosen for processing.
     *
     * @param files  array of the files chosen for processing
     */
    void setChosenFiles(final Path[] files)
    {
        // The copy is taken on the calling thread before the hop, so later edits to the caller's
        // array are not seen. Null becomes an empty array.
        final Path[] filesCopy;
        if(files == null)
        {
            filesCopy = new Path[0];
        }
        else
        {
            filesCopy = files.clone();
        }
        UiThread.run(() -> {
            // Arrays.equals compares element by element, so passing the same contents again fires
            // no event.
            if(!Arrays.equals(filesCopy, chosenFiles))
            {
                chosenFiles = filesCopy;
                fireChanged(Property.CHOSEN_FILES);
            }

        });
    }

    /** {@return the cnx files that have been automatically selected to be processed} */
    public Set<Path> getCnxFiles()
    {
        return cnxFiles;
    }
    /**
     * @return path for user to select
     */
    public Path getSourcePath()
    {
        return sourcePath;
    }
    /**
     * @param file the profile file to import from
     */
    void setSourcePath(final Path file)
    {
        final Path copyFile;

        if(file == null)
        {
            copyFile = Paths.get("");
        }
        else
        {
            copyFile = file;
        }
        UiThread.run(() -> {
            if(!FileUtils.equal(copyFile, sourcePath))
            {
                sourcePath = copyFile;
                fireChanged(Property.SOURCE_PROFILE);
            }
        });
    }

    /**
     * @param files the cnx files that have been automatically selected to be processed
     */
    void setCnxFiles(final Set<Path> files)
    {
        Set<Path> cnxFileSet = files;

        if(cnxFileSet == null)
        {
            cnxFileSet = new HashSet<>();
        }

        // The copy is made before the hop. ImmutableSet.copyOf throws NullPointerException on a
        // null element, and that failure reaches the caller.
        ImmutableSet<Path> cnxFilesCopy = ImmutableSet.copyOf(cnxFileSet);

        UiThread.run(() -> {
            if(!cnxFilesCopy.equals(cnxFiles))
            {
                cnxFiles = cnxFilesCopy;
                fireChanged(Property.CNX_FILES);
            }
        });
    }

    // Null is accepted and clears the target.
    void setTargetFile(final Path file)
    {
        UiThread.run(() -> {
            if(!FileUtils.equal(file, targetFile))
            {
                targetFile = file;
                fireChanged(Property.TARGET_FILE);
            }

        });
    }

    public Path getTargetFile()
    {
        return targetFile;
    }

    /**
     * @return the edit operation being performed
     */
    public Operation getOperation()
    {
        return operation;
    }

    /** Sets the operation to be performed. */
    void setOperation(final Operation editOperation)
    {
        // Null is rejected on the calling thread before the hop, so the failure reaches the caller
        // instead of the UI thread.
        Preconditions.checkNotNull(editOperation);

        UiThread.run(() -> {
            if(operation != editOperation)
            {
                operation = editOperation;
                fireChanged(Property.EDIT_OPERATION);
            }
        });
    }

    /**
     * @return the custom color to use when setting colors
     */
    public Color getCustomColor()
    {
        return customColor;
    }

    /**
     * @param color the custom color to use when setting colors
     */
    void setCustomColor(final Color color)
    {
        // Null is rejected before the hop. Color.equals compares values, so an equal color passed
        // again fires no event.
        Preconditions.checkNotNull(color);

        UiThread.run(() -> {
            if(!customColor.equals(color))
            {
                customColor = color;
                fireChanged(Property.CUSTOM_COLOR);
            }
        });
    }

    /**
     * @return the amount by which to scale compound concentrations
     */
    public double getScaleAmount()
    {
        return scaleAmount;
    }

    /**
     * @param scale the amount by which to scale the selected compounds' concentrations
     */
    void setScaleAmount(final double scale)
    {
        // Zero is allowed. Negative values and NaN fail this check.
        Preconditions.checkArgument(scale >= 0);

        UiThread.run(() -> {
            if(scaleAmount != scale)
            {
                scaleAmount = scale;
                fireChanged(Property.SCALE_AMOUNT);
            }
        });
    }

    /** @return which clear operations will be applied to the clear batch edit operation */
    public EnumSet<ClearTarget> getClearOperations()
    {
        // Returns a clone, so callers cannot change the stored set.
        return clearOperations.clone();
    }

    /**
     * Specifies which clear operations should be applied to the clear batch edit operation.
     *
     * @param operations  selected clear operations
     */
    void setClearOperations(final EnumSet<ClearTarget> operations)
    {
        // Null becomes an empty set. A non-null argument is cloned before the hop.
        final EnumSet<ClearTarget> clearOpsCopy;
        if(operations == null)
        {
            clearOpsCopy = EnumSet.noneOf(ClearTarget.class);
        }
        else
        {
            clearOpsCopy = operations.clone();
        }
        UiThread.run(() -> {
            if(!clearOperations.equals(clearOpsCopy))
            {
                clearOperations = clearOpsCopy;
                fireChanged(Property.CLEAR_OPERATIONS);
            }
        });
    }

    /** @return the source profile group from which compounds are being selected */
    ProfileGroup getCompoundSource()
    {
        return compoundSource;
    }

    /**
     * Sets the source profile group from which compounds are being selected.
     *
     * @param srcMolProfGroup  source profile group from which compounds are being selected
     */
    void setCompoundSource(final ProfileGroup srcMolProfGroup)
    {
        // Null is rejected. Use the placeholder groups to mean "all" or "none".
        Preconditions.checkNotNull(srcMolProfGroup);

        UiThread.run(() -> {
            if(!FileUtils.equal(compoundSource, srcMolProfGroup))
            {
                compoundSource = srcMolProfGroup;
                fireChanged(Property.COMPOUND_SRC);
            }

        });
    }

    /**
     * @return <code>true</code> if all compounds are being profiled
     */
    public boolean isAllProfiled()
    {
        // Uses identity, so only the shared allProfiled instance counts.
        return compoundSource == allProfiled;
    }

    /**
     * @return <code>true</code> if no compounds are being profiled
     */
    boolean isEmptyMpSet()
    {
        // Compares ids, not identity. Groups built by createMpSet reuse this id, so they also
        // count as empty.
        return emptyMpSet.getId().equals(compoundSource.getId());
    }

    /**
     * @return a profile group holding the given keys
     */
    static ProfileGroup createMpSet(final Set<ClusterId> keys)
    {
        // Reuses the empty placeholder's id. See isEmptyMpSet.
        return new StaticProfileGroup(emptyMpSet.getId(), "**MP-SET**", keys);
    }

    /** @return the compounds selected from the source profile group */
    public Set getCompounds()
    {
        // Returns a new HashSet, so callers cannot change the stored selection.
        return new HashSet<>(compounds);
    }

    /**
     * Sets the compounds selected from the source profile group.
     *
     * @param cpds  compounds selected from the source profile group
     */
    void setCompounds(final Collection cpds)
    {
        // Null becomes an empty set. Duplicates in the argument collapse into one entry.
        final Set compoundCopy = new HashSet();
        if(cpds != null)
        {
            compoundCopy.addAll(cpds);
        }
        UiThread.run(() -> {
            if(!compounds.equals(compoundCopy))
            {
                compounds = compoundCopy;
                fireChanged(Property.COMPOUNDS);
            }
        });
    }

    /** @return the ideal transforms model used by the automated fit functionality */
    public ClusterModel getIdealTransformsMp()
    {
        return idealTransformsMp;
    }

    /**
     * Sets the ideal transforms model used by the automated fit functionality.
     *
     * @param transformsMp  ideal transforms model used by the automated fit functionality
     */
    void setIdealTransformsMp(final ClusterModel transformsMp)
    {
        // Null is accepted and clears the chosen model.
        UiThread.run(() -> {
            if(!FileUtils.equal(transformsMp, idealTransformsMp))
            {
                idealTransformsMp = transformsMp;
                fireChanged(Property.IDEAL_TRANSFORMS_MP);
            }
        });
    }

    /** @return the ideal transforms spectrum used by the automated fit functionality */
    public Spectrum getIdealTransformsSpectrum()
    {
        return idealTransformsSpectrum;
    }

    /**
     * Sets the ideal transforms spectrum used by the automated fit functionality.
     *
     * @param transformsSpectrum  ideal transforms spectrum used by the automated fit functionality
     */
    void setIdealTransformsSpectrum(final Spectrum transformsSpectrum)
    {
        // Null is accepted and clears the chosen spectrum.
        UiThread.run(() -> {
            if(!FileUtils.equal(transformsSpectrum, idealTransformsSpectrum))
            {
                idealTransformsSpectrum = transformsSpectrum;
                fireChanged(Property.IDEAL_TRANSFORMS_SPECTRUM);
            }
        });
    }

    /** @return <code>true</code> if existing fits should be ignored when running the automated fit model transformation */
    public boolean isAutoFitIgnoreFit()
    {
        return autoFitIgnoreFit;
    }

    /**
     * Sets whether existing fits should be ignored when running automated fit model transformation.
     *
     * @param ignoreFit  <code>true</code> if existing fits should be ignored when running the automated fit model transformation
     */
    void setAutoFitIgnoreFit(final boolean ignoreFit)
    {
        UiThread.run(() -> {
            if(autoFitIgnoreFit != ignoreFit)
            {
                autoFitIgnoreFit = ignoreFit;
                fireChanged(Property.AUTO_FIT_IGNORE_FIT);
            }
        });
    }

    /**
     * @return <code>true</code> if the profile should be wiped before importing a new profile.
     */
    public boolean isWipeProfileBeforeImporting()
    {
        return wipeProfileBeforeImporting;
    }

    /**
     * @param wipe Set <code>true</code> if the profile should be wiped before importing a new profile.
     */
    public void setWipeProfileBeforeImporting(final boolean wipe)
    {
        UiThread.run(() -> {
            if(wipeProfileBeforeImporting != wipe)
            {
                wipeProfileBeforeImporting = wipe;
                fireChanged(Property.WIPE_PROFILE_BEFORE_IMPORTING);
            }
        });
    }

    /**
     * @return Settings for fitting the profile.
     */
    public FitSettings getLinearFit()
    {
        // Returns the live settings object. Changes made to it fire no model event.
        return linearFit;
    }

    /**
     * @return automated fit options.
     */
    public AutoFitSettings getFitOptions()
    {
        // Returns the live settings object. Changes made to it fire no model event.
        return fitOptions;
    }

    public Double getSpectralAlignment() {
        return spectralAlignment;
    }

    /**
     * sets Spectral Alignment
     * @param spectralAlignment the spectral alignment to set
     */
    public void setSpectralAlignment(Double spectralAlignment)
    {
        // Unlike the other setters, this writes immediately on the calling thread and fires no
        // change event.
        this.spectralAlignment = spectralAlignment;
    }


}
