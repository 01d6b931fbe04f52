package bratenia.utils.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An immutable closed range of real values; the constructor accepts its bounds in either order.
 */
public final class Range implements Interval
{
    public static final Range UNIT = new Range(0, 1);
    /**
     * Both bounds are NaN, so contains is false for every value, and isEmpty tests only the lower
     * bound.
     */
    public static final Range EMPTY = new Range(Double.NaN, Double.NaN);
    /** The default span of a proton spectrum, in ppm. */
    public static final Range DEFAULT = new Range(-2, 14);
    public static final Range ALL = new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

    private final double lower;
    private final double upper;

    /**
     * Bounds may come in either order: new Range(3, 1) is [1, 3]. A NaN bound yields NaN from min
     * and max.
     */
    public Range(double a, double b)
    {
        this.lower = Math.min(a, b);
        this.upper = Math.max(a, b);
    }

    /**
     * The bound is returned boxed as a Double.
     */
    public Double getLower()
    {
        return lower;
    }

    public Double getUpper()
    {
        return upper;
    }

    @Override
    public double getLeft()
    {
        return lower;
    }

    @Override
    public double getRight()
    {
        return upper;
    }

    public boolean isEmpty()
    {
        return Double.isNaN(lower);
    }

    public double width()
    {
        // Infinite for ALL and NaN for EMPTY.
        return upper - lower;
    }

    public double getCenter()
    {
        // For ALL this is -∞ + ∞, which is NaN.
        return (lower + upper) / 2;
    }

    public boolean contains(double value)
    {
        return value >= lower && value <= upper;
    }

    public double clamp(double value)
    {
        return Math.max(lower, Math.min(upper, value));
    }

    /** This range scaled by the factor around zero. */
    public Range scale(double factor)
    {
        // A negative factor swaps the bounds, and the constructor puts them back in order: [1, 3]
        // scaled by -2 is [-6, -2].
        return new Range(lower * factor, upper * factor);
    }

    /** This range with the offsets added to its lower and upper bound. */
    public Range extend(double lowerOffset, double upperOffset)
    {
        // Offsets that cross are re-sorted: [0, 1] extended by (5, 0) is [1, 5].
        return new Range(lower + lowerOffset, upper + upperOffset);
    }

    /** The common part, or null when the ranges are disjoint. */
    public Range intersect(Range other)
    {
        double lo = Math.max(lower, other.lower), hi = Math.min(upper, other.upper);
        // Bounds are closed, so ranges that only touch meet in a point: [0, 1] and [1, 2] give [1,
        // 1].
        return lo > hi ? null : new Range(lo, hi);
    }

    /** The smallest range holding both. */
    public Range union(Range other)
    {
        return new Range(Math.min(lower, other.lower), Math.max(upper, other.upper));
    }

    public boolean intersects(Range other)
    {
        return intersect(other) != null;
    }

    public boolean intersects(Interval other)
    {
        // Touching counts as intersecting here as well.
        return lower <= other.getRight() && other.getLeft() <= upper;
    }

    /** The integer indices inside this range. */
    @Override
    public IndexSet toIndexSet()
    {
        // Bounds are rounded inward: [0.5, 3.2] gives the indices 1 to 3.
        return new IndexSet((int) Math.ceil(lower), (int) Math.floor(upper));
    }

    /** Joins the overlapping ranges and leaves out nulls; the result is sorted and mutable. */
    public static Collection<Range> merge(Collection<Range> ranges)
    {
        List<Range> sorted = new ArrayList<>(ranges);
        sorted.removeIf(r -> r == null);
        // Sorting by the left bound means each range need only be checked against the last merged
        // one. Touching ranges join: [0,1], [1,2], [3,4] become [0,2], [3,4].
        sorted.sort(Comparator.comparingDouble(Range::getLeft));
        List<Range> merged = new ArrayList<>();
        for (Range r : sorted) {
            Range last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last.intersects(r))
                merged.set(merged.size() - 1, last.union(r));
            else
                merged.add(r);
        }
        return merged;
    }

    /** The text that {@link bratenia.utils.RegionParser#parse(String)} reads back. */
    public String describe()
    {
        // For DEFAULT this is "-2.0:14.0".
        return lower + ":" + upper;
    }

    @Override
    public boolean equals(Object o)
    {
        // Double.compare makes NaN equal to NaN, so EMPTY equals itself, and tells 0.0 from -0.0;
        // hashCode agrees with this.
        return o instanceof Range && Double.compare(lower, ((Range) o).lower) == 0 && Double.compare(upper, ((Range) o).upper) == 0;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(lower) * 31 + Double.hashCode(upper);
    }

    @Override
    public String toString()
    {
        return "[" + lower + ", " + upper + "]";
    }

    /** The value at the fraction t of the way from the lower to the upper bound. */
    public double interpolate(double t)
    {
        // For DEFAULT, t = 0.5 gives 6. A t outside 0 to 1 extrapolates past the bounds.
        return lower + t * (upper - lower);
    }
}
