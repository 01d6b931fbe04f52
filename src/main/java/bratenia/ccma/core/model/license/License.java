/*
 * Holds one licence's licensee, edition, activation key, CPU count, feature set and expiry. The
 * expiry is normalised to the start of its day when the licence is built, and the feature set is
 * cloned both on the way in and on the way out. lastSaveDate is the only field that can change
 * after creation.
 */
package bratenia.ccma.core.model.license;

import bratenia.utils.DateUtils;

import java.util.EnumSet;
import java.util.Objects;

/**
 * A software licence: who holds it, which version and features it grants, and until when.
 */
public final class License
{
    private final String licensee;
    private final String editionString;
    private final String activationKey;
    /**
     * The only mutable field; it can be null, as create allows.
     */
    private Long lastSaveDate;
    private final long expiryDate;
    private final LicenseEdition licenseKey;
    private final Integer ncpus;
    private final EnumSet<LicenseFeature> features;

    private License(String licensee, String editionString, String activationKey, Long lastSaveDate, long expiryDate,
        LicenseEdition licenseKey, Integer ncpus, EnumSet<LicenseFeature> features)
    {
        this.licensee = licensee;
        this.editionString = editionString;
        this.activationKey = activationKey;
        this.lastSaveDate = lastSaveDate;
        // Because the stored value is normalised, two licences expiring at different times of the
        // same day have equal expiry dates.
        this.expiryDate = normalizeDate(expiryDate);
        this.licenseKey = licenseKey;
        this.ncpus = ncpus;
        // The clone keeps later changes to the caller's set out of this licence; getFeatures
        // clones again for the same reason.
        this.features = features.clone();
    }

    /** @param lastSaveDate null when the licence has not been saved */
    public static License create(String licensee, String editionString, String activationKey, Long lastSaveDate,
        long expiryDate, LicenseEdition licenseKey, Integer ncpus, EnumSet<LicenseFeature> features)
    {
        return new License(licensee, editionString, activationKey, lastSaveDate, expiryDate, licenseKey, ncpus, features);
    }

    /** An expiry date as it is kept: the start of its day; "never" ({@link Long#MAX_VALUE}) stays. */
    public static long normalizeDate(long date)
    {
        // Long.MAX_VALUE passes through unchanged so the "never" marker is not turned into a real
        // day.
        return date == Long.MAX_VALUE ? date : DateUtils.startOfDay(date);
    }

    public String getLicensee()
    {
        return licensee;
    }

    public String getEditionString()
    {
        return editionString;
    }

    public String getActivationKey()
    {
        return activationKey;
    }

    public Long getLastSaveDate()
    {
        return lastSaveDate;
    }

    /** Stamps the time the licence is written to its file. */
    public void setLastSaveDate(Long lastSaveDate)
    {
        this.lastSaveDate = lastSaveDate;
    }

    public long getExpiryDate()
    {
        return expiryDate;
    }

    public LicenseEdition getLicenseKey()
    {
        return licenseKey;
    }

    public Integer getNcpus()
    {
        return ncpus;
    }

    public EnumSet<LicenseFeature> getFeatures()
    {
        return features.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof License))
            return false;
        License l = (License) o;
        // lastSaveDate is included, so stamping a save changes both equality and the hash code; it
        // is compared with Objects.equals because it can be null.
        return licensee.equals(l.licensee) && editionString.equals(l.editionString) && activationKey.equals(l.activationKey)
            && Objects.equals(lastSaveDate, l.lastSaveDate) && expiryDate == l.expiryDate && licenseKey == l.licenseKey
            && ncpus.equals(l.ncpus) && features.equals(l.features);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares.
        return Objects.hash(licensee, editionString, activationKey, lastSaveDate, expiryDate, licenseKey, ncpus, features);
    }
}
