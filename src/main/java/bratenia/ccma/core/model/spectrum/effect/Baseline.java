package bratenia.ccma.core.model.spectrum.effect;

import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;

import javafx.geometry.Point2D;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A baseline of a spectrum: breakpoints (x in points, y in intensity) joined by straight lines.
 */
public final class Baseline implements Iterable<Point2D>
{
    private final BaselineSpec spec;
    private final Point2D[] points;

    /** @param points the breakpoints, in any order; they are kept in order of x */
    public Baseline(BaselineSpec spec, Point2D... points)
    {
        this.spec = spec;
        this.points = points.clone();
        Arrays.sort(this.points, Comparator.comparingDouble(Point2D::getX));
    }

    public BaselineSpec spec()
    {
        return spec;
    }

    public int getPointCount()
    {
        return points.length;
    }

    /** The baseline at a point, held constant beyond the first and the last breakpoint. */
    public double valueAt(double x)
    {
        if (x <= points[0].getX())
            return points[0].getY();
        for (int i = 1; i < points.length; i++)
            if (x <= points[i].getX()) {
                Point2D a = points[i - 1], b = points[i];
                return a.getY() + (b.getY() - a.getY()) * (x - a.getX()) / (b.getX() - a.getX());
            }
        return points[points.length - 1].getY();
    }

    @Override
    public Iterator<Point2D> iterator()
    {
        return Arrays.asList(points).iterator();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Baseline && spec.equals(((Baseline) o).spec) && Arrays.equals(points, ((Baseline) o).points);
    }

    @Override
    public int hashCode()
    {
        return spec.hashCode() * 31 + Arrays.hashCode(points);
    }
}
