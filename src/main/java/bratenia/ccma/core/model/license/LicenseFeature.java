package bratenia.ccma.core.model.license;

import java.util.EnumSet;

/**
 * The features a licence can grant. The order is the order of the editor's check boxes.
 */
public enum LicenseFeature
{
    DEBUG_ALLOWED("Debugging"),
    PROFILER("Profiler"),
    CUSTOMIZER("Customizer"),
    SIMULATOR("Simulator"),
    LIBMAN("Library Manager"),
    PROCESSOR("Processor"),
    CMX_AUTHORING("CMX authoring"),
    LICMAN("License Manager"),
    BETA("Beta features"),
    PROFILER_SAVE("Profiler save"),
    CUSTOMIZER_SAVE("Customizer save"),
    SIMULATOR_SAVE("Simulator save"),
    PROCESSOR_SAVE("Processor save"),
    INTERNAL_UPDATER("Internal updater"),
    PROCESSOR_BATCH_IMPORT("Processor batch import"),
    PROCESSOR_BATCH_PROCESS("Processor batch processing"),
    PROFILER_SPECTRAL_BINNING("Profiler spectral binning"),
    PROFILER_BATCH_EDIT("Profiler batch edit"),
    PROFILER_DM_EXPORT("Profiler DiscoverM export"),
    PROFILER_RESTRICTED_FITTING("Profiler restricted fitting"),
    BENCHTOP_RESTRICTED("Benchtop restricted");

    private final String label;

    LicenseFeature(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /** The features a licence of the edition can grant: version 17 added the Profiler's batch and benchtop features. */
    public static EnumSet<LicenseFeature> featuresFor(LicenseEdition edition)
    {
        EnumSet<LicenseFeature> features = EnumSet.allOf(LicenseFeature.class);
        if (edition == LicenseEdition.SIXTEEN)
            features.removeAll(EnumSet.range(PROFILER_SPECTRAL_BINNING, BENCHTOP_RESTRICTED));
        return features;
    }
}
