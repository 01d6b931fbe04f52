package bratenia.ccma.overlay;

import com.google.common.base.Preconditions;

/**
 * A cleaner type for identifying an overlay in the {@link OverlayModel}
 */
public final class OverlayId implements Comparable<OverlayId> {

    // ===================================================
    // Members
    /**
     * The numeric value of this id.
     */
    private final Integer value;

    /**
     * Package-private, so ids are issued only within this package. A negative id fails with
     * IllegalArgumentException.
     */
    OverlayId(final int id) {

        // Validate.
        Preconditions.checkArgument(id >= 0);

        // Save
        this.value = id;

    }

    /**
     * Compare this ID to the other ID.
     *
     * @param other - Another ID to compare against
     *
     * @return - Ordering of the other relative to this
     *           (see {@link java.util.Comparator}).
     */
    public int compareId(final OverlayId other) {
        // A null other sorts before every id. Non-null ids order by numeric value, so a sorted set
        // of ids comes out ascending.
        return other == null ? 1 : this.value.compareTo(other.value);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof OverlayId) {
            return compareId((OverlayId)obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return String.format("[ OverlayID: %d ]", this.value);
    }

    @Override
    public int compareTo(final OverlayId o) {
        return compareId(o);
    }

}
