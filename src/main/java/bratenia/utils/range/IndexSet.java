/*
 * Holds a closed range of integer indices, stored so that low never exceeds high whatever order
 * the ends come in. Through Interval it also gives its ends as doubles, so it can be tested for
 * overlap against any interval. Sets are ordered by low end, then high end, which agrees with
 * equals. The static merge method uses that order to sort a collection and join neighbours in one
 * pass.
 */
package bratenia.utils.range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A contiguous set of point indices, both ends included; the constructor accepts them in either order.
 */
public final class IndexSet implements Interval, Iterable<Integer>, Comparable<IndexSet>
{
    private final int low;
    private final int high;

    /**
     * Sorting the ends here keeps low <= high for every set built by the other methods, so new
     * IndexSet(5, 2) equals new IndexSet(2, 5), and shift(0, -5) on [2, 5] gives [0, 2].
     */
    public IndexSet(int a, int b)
    {
        this.low = Math.min(a, b);
        this.high = Math.max(a, b);
    }

    public int low()
    {
        return low;
    }

    public int high()
    {
        return high;
    }

    public Integer getLower()
    {
        return low;
    }

    public Integer getUpper()
    {
        return high;
    }

    @Override
    public double getLeft()
    {
        return low;
    }

    @Override
    public double getRight()
    {
        return high;
    }

    public int size()
    {
        return high - low + 1;
    }

    public boolean contains(int index)
    {
        return index >= low && index <= high;
    }

    /**
     * Moves an index into the set: with [3, 8], 1 gives 3, 10 gives 8 and 5 stays 5.
     */
    public int clamp(int index)
    {
        return Math.max(low, Math.min(high, index));
    }

    public IndexSet shift(int lowOffset, int highOffset)
    {
        return new IndexSet(low + lowOffset, high + highOffset);
    }

    /**
     * Spans both sets and any gap between them, so [1, 2] with [6, 7] gives [1, 7].
     */
    public IndexSet union(IndexSet other)
    {
        return new IndexSet(Math.min(low, other.low), Math.max(high, other.high));
    }

    /** The common indices, or null when the sets are disjoint. */
    public IndexSet intersect(IndexSet other)
    {
        int lo = Math.max(low, other.low), hi = Math.min(high, other.high);
        return lo > hi ? null : new IndexSet(lo, hi);
    }

    /**
     * Both ends count, so sets that only touch at one point overlap.
     */
    public boolean overlaps(Interval other)
    {
        return low <= other.getRight() && other.getLeft() <= high;
    }

    @Override
    public IndexSet toIndexSet()
    {
        return this;
    }

    public String describe()
    {
        return low + ".." + high;
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return new Iterator<>()
        {
            // Each call to iterator() starts a fresh cursor at low.
            private int next = low;

            @Override
            public boolean hasNext()
            {
                return next <= high;
            }

            @Override
            public Integer next()
            {
                if (next > high)
                    throw new NoSuchElementException();
                return next++;
            }
        };
    }

    @Override
    public int compareTo(IndexSet o)
    {
        return low != o.low ? Integer.compare(low, o.low) : Integer.compare(high, o.high);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IndexSet && low == ((IndexSet) o).low && high == ((IndexSet) o).high;
    }

    @Override
    public int hashCode()
    {
        return low * 31 + high;
    }

    @Override
    public String toString()
    {
        return "[" + low + ", " + high + "]";
    }

    public Range toRange()
    {
        return new Range(low, high);
    }

    /** This set with both ends moved into the other. */
    public IndexSet restrict(IndexSet other)
    {
        // When the sets are disjoint, both ends clamp to the same end of the other set and leave
        // one point: [10, 12] restricted to [0, 5] gives [5, 5].
        return new IndexSet(other.clamp(low), other.clamp(high));
    }

    /** Joins the overlapping and adjacent sets and leaves out nulls; the result is sorted and mutable. */
    public static List<IndexSet> merge(Collection<IndexSet> sets)
    {
        List<IndexSet> sorted = new ArrayList<>();
        for (IndexSet s : sets)
            if (s != null)
                sorted.add(s);
        Collections.sort(sorted);
        List<IndexSet> merged = new ArrayList<>();
        // Because the list is sorted by low, each set can only join the last merged one. The + 1
        // joins adjacent sets too, so [1, 3] then [4, 6] becomes [1, 6], while [1, 3] then [5, 6]
        // stay apart.
        for (IndexSet s : sorted) {
            IndexSet last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && s.low <= last.high + 1)
                merged.set(merged.size() - 1, last.union(s));
            else
                merged.add(s);
        }
        return merged;
    }
}
