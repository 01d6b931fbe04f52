package bratenia.ccma.core.fit.curve.model;

import bratenia.ccma.core.data.compound.cluster.SiteIndex;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The line shape a compound makes on a spectrum: a Lorentzian per peak at the spectrum's frequency, line width and
 * intensity scale.
 */
public final class BaselineModel implements Curve
{
    private final BaselineFitter peaks;
    private final boolean flat;

    /**
     * @param sites the peaks to simulate, or null for all
     * @param includeExcluded whether the peaks of excluded clusters are simulated too
     */
    public BaselineModel(Compound compound, Spectrum spectrum, Set<SiteIndex> sites, boolean includeExcluded)
    {
        List<PhasePoint> points = new ArrayList<>();
        for (int c = 0; c < compound.getClusterCount(); c++) {
            if (!includeExcluded && compound.isExcluded(new ClusterEntry(compound.getId(), c)))
                continue;
            for (int p = 0; p < compound.getPeakCount(c); p++) {
                double area = compound.getIntensity(c, p) * spectrum.getMassScale();
                if ((sites == null || sites.contains(new SiteIndex(c, p))) && area != 0)
                    points.add(PhasePoint.of(area, spectrum.convert(Unit.PPM, Unit.PTS, compound.getPpm(c, p)), compound.getWidth(c, p) * spectrum.getRatioScale()));
            }
        }
        this.peaks = new BaselineFitter(points.toArray(new PhasePoint[0]));
        this.flat = points.isEmpty();
    }

    @Override
    public double evaluate(double x)
    {
        return peaks.valueAt(x);
    }

    /** Whether the compound makes no peak at all. */
    public boolean isFlat()
    {
        return flat;
    }

    /** Adds the line shape into {@code out[0]}, or subtracts it. */
    public void apply(boolean subtract, double[][] out)
    {
        peaks.render(subtract, out);
    }
}
