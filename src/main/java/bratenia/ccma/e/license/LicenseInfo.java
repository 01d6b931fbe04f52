package bratenia.ccma.e.license;

import bratenia.ccma.core.model.license.License;
import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.license.LicenseFeatureGroup;
import bratenia.utils.DateUtils;
import bratenia.utils.FileUtils;
import bratenia.utils.RegionParser;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

/**
 * Specifies information contained in a {@link License}.
 */
public class LicenseInfo
extends ObservableModel {

    public enum LicenseField {
        LICENSEE,
        EDITION_STRING,
        ACTIVATION_KEY,
        LAST_SAVE_DATE,
        EXPIRY_DATE,
        LICENSE_KEY,
        NCPUS,
        LICENSE_FEATURES;
    }

    /**
     * The default edition string and feature set both come from this one group, so the field
     * initializers, resetToDefaults and isDefault agree on what default means.
     */
    private static final LicenseFeatureGroup DEFAULT_GROUP = LicenseFeatureGroup.GROUP13;
    /** Default set of {@link LicenseFeature} instances, taken from the default group. */
    private static final EnumSet<LicenseFeature> DEFAULT_FEATURES = DEFAULT_GROUP.getFeatures();
    private static final String DEFAULT_EDITION = DEFAULT_GROUP.getName();
    private static final Integer DEFAULT_NCPUS = 4;
    /**
     * A null last save date means unset; toLicense can also force it to null.
     */
    private static final Long DEFAULT_LAST_SAVE_DATE = null;
    private static final LicenseEdition DEFAULT_LICENSE_KEY = LicenseEdition.SEVENTEEN;

    // Initialize to defaults.
    private String licensee = "";
    private String editionString = DEFAULT_EDITION;
    private String activationKey = "";
    private Long lastSaveDate = DEFAULT_LAST_SAVE_DATE;
    /**
     * The default expiry comes from the same method that isDefault compares against.
     */
    private long expiryDate = defaultExpiryDate();
    private LicenseEdition licenseKey = DEFAULT_LICENSE_KEY;
    private Integer ncpus = DEFAULT_NCPUS;
    /**
     * Holding the shared default set directly relies on licenseFeatures never being changed in
     * place: the getter returns a clone and the setter stores a clone.
     */
    private EnumSet<LicenseFeature> licenseFeatures = DEFAULT_FEATURES;

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();

        // applyGroup resets both the edition string and the feature set, so features need no
        // separate reset here. Each setter fires an event only if its value actually changes.
        setLicenseKey(DEFAULT_LICENSE_KEY);
        applyGroup(DEFAULT_GROUP);
        setLicensee("");
        setNcpus(DEFAULT_NCPUS);
        setActivationKey("");
        setLastSaveDate(DEFAULT_LAST_SAVE_DATE);
        setExpiryDate(defaultExpiryDate());

        // The cast fixes which setOrigin signature the null argument binds to.
        setOrigin((ObservableModel.Origin) null);
    }


    /**
     * Returns whether every field of this model holds its default value.
     */
    public boolean isDefault() {
        // Expiry is compared with a freshly computed default, so the result depends on what
        // DateUtils.relativeDate returns at the moment of the call.
        return FileUtils.equal(licensee, "")
               && FileUtils.equal(editionString, DEFAULT_EDITION)
               && FileUtils.equal(licenseKey, DEFAULT_LICENSE_KEY)
               && FileUtils.equal(activationKey, "")
               && FileUtils.equal(expiryDate, defaultExpiryDate())
               && FileUtils.equal(lastSaveDate, DEFAULT_LAST_SAVE_DATE)
               && FileUtils.equal(ncpus, DEFAULT_NCPUS)
               && FileUtils.equal(licenseFeatures, DEFAULT_FEATURES);
    }


    /**
     * Populates this model with the fields specified in the given {@link License}.
     *
     * @param license The license to extract values from; cannot be {@code null}.
     */
    public void copyFrom(final License license) {
        // Each setter fires its own event, so listeners see the fields change one at a time rather
        // than as one batch.
        UiThread.run(() -> {
            Preconditions.checkNotNull(license);
            setLicensee(license.getLicensee());
            setEditionString(license.getEditionString());

            setActivationKey(license.getActivationKey());
            setLastSaveDate(license.getLastSaveDate());
            setExpiryDate(license.getExpiryDate());
            setLicenseKey(license.getLicenseKey());
            setNcpus(license.getNcpus());
            // A null feature set from the license becomes an empty set in setLicenseFeatures.
            setLicenseFeatures(license.getFeatures());
        });
    }


    /**
     * Creates a new representation of this license.
     *
     * @param withoutLastSaveDate {@code false} to include this license's last save date; {@code true} to leave it
     *        out.
     * @return The created license.
     */
    public License toLicense(final boolean withoutLastSaveDate) {
        // Passing true sends null as the last save date, whatever value is stored.
        return License.create(getLicensee(), getEditionString(), getActivationKey(),
                withoutLastSaveDate ? null : getLastSaveDate(), getExpiryDate(), getLicenseKey(), getNcpus(),
                getLicenseFeatures());
    }


    /**
     * Populates this model with the edition string and features of the given group.
     *
     * @param group The group to set; may not be {@code null}.
     */
    public void applyGroup(final LicenseFeatureGroup group) {
        // Rejected before anything changes, so a null group leaves the edition and features
        // untouched.
        if (group == null) {
            throw new IllegalArgumentException();
        }
        // The edition is set before the features, so a listener on EDITION_STRING can run while
        // the old features are still in place.
        setEditionString(group.getName());
        setLicenseFeatures(group.getFeatures());

    }


    // ****************************************************************************************************************
    // *
    // * Accessors
    // *
    // ****************************************************************************************************************


    /**
     * Returns the licensee.
     *
     * @see #setLicensee(String)
     */
    public String getLicensee() {
        return licensee;
    }


    /**
     * Sets the licensee.
     *
     * @param licensee The new value; cannot be {@code null}.
     *
     * @see #getLicensee()
     */
    public void setLicensee(final String licensee) {
        // Checked before the UiThread.run hand-off, so a null throws from this call rather than
        // from inside the task.
        if (licensee == null) {
            throw new IllegalArgumentException();
        }

        UiThread.run(() -> {
            // Compared with equals, so setting an equal string fires no LICENSEE event.
            if (!licensee.equals(this.licensee)) {
                this.licensee = licensee;
                fireChange(LicenseField.LICENSEE);
            }
        });
    }


    /**
     * Returns the edition string specified by the license.
     *
     * @return The edition string; never {@code null}.
     *
     * @see #setEditionString(String)
     */
    public String getEditionString() {
        return editionString;
    }


    /**
     * Sets the edition string specified by the license.
     *
     * @param edition The new value; cannot be {@code null} or blank.
     *
     * @see #getEditionString()
     */
    public void setEditionString(final String edition) {
        // Checked before the hand-off; an edition that RegionParser.isBlank rejects never reaches
        // the field, which keeps its previous value.
        if (RegionParser.isBlank(edition)) {
            throw new IllegalArgumentException();
        }

        UiThread.run(() -> {
            if (!edition.equals(this.editionString)) {
                this.editionString = edition;
                fireChange(LicenseField.EDITION_STRING);
            }
        });
    }


    /**
     * Returns the opaque string that is used to activate the app.
     *
     * @see #setActivationKey(String)
     */
    public String getActivationKey() {
        return activationKey;
    }


    /**
     * Sets the opaque string that is used to activate the app.
     *
     * @param activationKey The new value; cannot be {@code null}.
     *
     * @see #getActivationKey()
     */
    public void setActivationKey(final String activationKey) {
        // Same pattern as setLicensee: validated before the hand-off, no event for an equal value.
        if (activationKey == null) {
            throw new IllegalArgumentException();
        }

        UiThread.run(() -> {
            if (!activationKey.equals(this.activationKey)) {
                this.activationKey = activationKey;
                fireChange(LicenseField.ACTIVATION_KEY);
            }
        });
    }


    /**
     * Returns the time of the last save, or {@code null} if unset.
     *
     * @see #setLastSaveDate(Long)
     */
    public Long getLastSaveDate() {
        return lastSaveDate;
    }


    /**
     * Sets the time of the last save.
     *
     * @param lastSaveDate The new value; if differs from the existing one, it generates an event.
     *
     * @see #getLastSaveDate()
     */
    public void setLastSaveDate(final Long lastSaveDate) {
        // Null is allowed and means unset; FileUtils.equal is used because either side may be
        // null.
        UiThread.run(() -> {
            if (!FileUtils.equal(lastSaveDate, this.lastSaveDate)) {
                this.lastSaveDate = lastSaveDate;
                fireChange(LicenseField.LAST_SAVE_DATE);
            }
        });
    }


    /**
     * Returns the date on which the license expires.
     *
     * @see #setExpiryDate(long)
     */
    public long getExpiryDate() {
        return expiryDate;
    }


    /**
     * Sets the date on which the license expires; the value is normalized by {@link License#normalizeDate(long)}.
     *
     * @param expiryDate The new value; if differs from the existing one, it generates an event.
     *
     * @see #getExpiryDate()
     */
    public void setExpiryDate(final long expiryDate) {
        UiThread.run(() -> {
            // The comparison uses the normalized value, so two inputs that normalize the same fire
            // no event, and the stored expiry is always normalized.
            if (License.normalizeDate(expiryDate) != this.expiryDate) {
                this.expiryDate = License.normalizeDate(expiryDate);
                fireChange(LicenseField.EXPIRY_DATE);
            }
        });
    }


    /**
     * Returns the license key.
     *
     * @return The license key; never {@code null}.
     *
     * @see #setLicenseKey(LicenseEdition)
     */
    public LicenseEdition getLicenseKey() {
        return licenseKey;
    }


    /**
     * Sets the license key.
     *
     * @param key The new value; cannot be {@code null}.
     *
     * @see #getLicenseKey()
     */
    public void setLicenseKey(final LicenseEdition key) {
        // Validated before the hand-off; an equal edition fires no LICENSE_KEY event.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        UiThread.run(() -> {
            if (!key.equals(this.licenseKey)) {
                this.licenseKey = key;
                fireChange(LicenseField.LICENSE_KEY);
            }
        });
    }


    /**
     * Returns the number of CPUs allowed by the license.
     *
     * @see #setNcpus(Integer)
     */
    public Integer getNcpus() {
        return ncpus;
    }


    /**
     * Sets the number of CPUs allowed by the license.
     *
     * @param ncpus The new value; cannot be {@code null}.
     *
     * @see #getNcpus()
     */
    public void setNcpus(final Integer ncpus) {
        if (ncpus == null) {
            throw new IllegalArgumentException();
        }
        UiThread.run(() -> {
            // Compared by int value rather than by Integer identity, so a different boxed instance
            // with the same count fires nothing. this.ncpus is never null, because the initializer
            // is non-null and the setter rejects null.
            if (ncpus.intValue() != this.ncpus.intValue()) {
                this.ncpus = ncpus;
                fireChange(LicenseField.NCPUS);
            }
        });
    }


    /**
     * Returns the features that the license exposes to the user.
     *
     * @return A non-{@code null} copy of the member field maintained by this object.
     *
     * @see #setLicenseFeatures(EnumSet)
     */
    public EnumSet<LicenseFeature> getLicenseFeatures() {
        // Cloned so callers cannot alter the model's set, or the shared DEFAULT_FEATURES it may
        // still be holding.
        return licenseFeatures.clone();
    }


    /**
     * Sets the features that the license exposes to the user.
     *
     * @param features The new value; if {@code null}, treated as an empty set.
     *
     * @see #getLicenseFeatures()
     */
    public void setLicenseFeatures(final EnumSet<LicenseFeature> features) {
        // Cloning before the hand-off keeps later changes to the caller's set out of the model.
        // Null becomes an empty set, which still fires an event if the current set is not empty.
        final EnumSet<LicenseFeature> newFeatures = features == null ? EnumSet.noneOf(LicenseFeature.class) : features.clone();

        UiThread.run(() -> {
            // EnumSet equality is by contents, so setting the same features again fires nothing.
            if (!newFeatures.equals(this.licenseFeatures)) {
                this.licenseFeatures = newFeatures;
                fireChange(LicenseField.LICENSE_FEATURES);
            }
        });
    }


    /**
     * Returns whether this is an evaluation license: one that restricts the Profiler's fitting.
     */
    public boolean isEvaluation() {
        // Decided by this one feature alone; the edition string plays no part.
        return licenseFeatures.contains(LicenseFeature.PROFILER_RESTRICTED_FITTING);
    }


    /**
     * @return The default value for the {@link #expiryDate} property.
     */
    private long defaultExpiryDate() {
        // Normalized like every stored expiry, so this default can match the stored value in
        // isDefault and in setExpiryDate.
        return License.normalizeDate(DateUtils.relativeDate(6, 30));
    }
}
