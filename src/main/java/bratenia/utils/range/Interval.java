package bratenia.utils.range;

/**
 * A closed interval on a line: a ppm range or a range of point indices.
 */
public interface Interval
{
    double getLeft();

    double getRight();

    IndexSet toIndexSet();

    /** The points both index sets hold, or null when they are disjoint. */
    static Interval intersection(IndexSet a, IndexSet b)
    {
        return a.intersect(b);
    }
}
