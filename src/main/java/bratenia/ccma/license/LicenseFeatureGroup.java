package bratenia.ccma.license;

import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;

import java.util.EnumSet;

import static bratenia.ccma.core.model.license.LicenseFeature.*;

/**
 * The predefined feature groups: an edition string with its features, for the licence versions that offer it.
 */
public enum LicenseFeatureGroup
{
    GROUP4("processor", EnumSet.of(PROCESSOR, PROCESSOR_SAVE, PROCESSOR_BATCH_IMPORT, PROCESSOR_BATCH_PROCESS),
        LicenseEdition.SIXTEEN, LicenseEdition.SEVENTEEN),
    GROUP12("suite", EnumSet.of(PROFILER, PROFILER_SAVE, PROCESSOR, PROCESSOR_SAVE, LIBMAN, SIMULATOR),
        LicenseEdition.SIXTEEN),
    GROUP13("suite", EnumSet.of(PROFILER, PROFILER_SAVE, PROCESSOR, PROCESSOR_SAVE, LIBMAN, SIMULATOR, PROFILER_BATCH_EDIT,
        PROFILER_SPECTRAL_BINNING), LicenseEdition.SEVENTEEN);

    private final String name;
    private final EnumSet<LicenseFeature> features;
    private final EnumSet<LicenseEdition> editions;

    LicenseFeatureGroup(String name, EnumSet<LicenseFeature> features, LicenseEdition first, LicenseEdition... others)
    {
        this.name = name;
        this.features = features;
        this.editions = EnumSet.of(first, others);
    }

    /** The edition string the group gives a licence. */
    public String getName()
    {
        return name;
    }

    public EnumSet<LicenseFeature> getFeatures()
    {
        return features.clone();
    }

    /** The groups a licence of the edition can have; every edition has at least one. */
    public static EnumSet<LicenseFeatureGroup> forEdition(LicenseEdition edition)
    {
        EnumSet<LicenseFeatureGroup> groups = EnumSet.noneOf(LicenseFeatureGroup.class);
        for (LicenseFeatureGroup g : values())
            if (g.editions.contains(edition))
                groups.add(g);
        return groups;
    }

    @Override
    public String toString()
    {
        return name + " (" + name() + ")";
    }
}
