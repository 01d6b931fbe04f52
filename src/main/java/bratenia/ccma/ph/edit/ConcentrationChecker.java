package bratenia.ccma.ph.edit;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Keeps concentrations within what the spectrum supports. A compound's maximal potential concentration is the
 * largest at which its line stays under the spectrum at its peak tops. As a command it caps concentrations at that
 * maximum, or nudges one; undoable.
 */
public final class ConcentrationChecker extends ClusterModelChange
{
    private ConcentrationChecker(BatchContext context, String undoName, String redoName, BiConsumer<ClusterModel,Set<ClusterId>> change)
    {
        super(context, undoName, redoName, change);
    }

    /** Caps the concentrations of the selected compounds (all when none is selected) at their maximal potential. */
    public static ConcentrationChecker create(BatchContext context)
    {
        return new ConcentrationChecker(context, Messages.undoConcMaximumName$, Messages.redoConcMaximumName$, (model, selected) -> {
            ProfileSession session = context.getSession();
            for (ClusterId id : selected.isEmpty() ? Set.copyOf(model.getCompounds()) : selected) {
                Compound c = session.getClusterSet().getCompound(id);
                Concentration now = model.getConcentration(id);
                double max = c == null ? Double.NaN : maxPotential(session.getSpectrum(), c);
                if (!now.isUnset() && now.value() > max)
                    model.setConcentration(id, Concentration.of(max));
            }
        });
    }

    /**
     * Nudges a compound's concentration up (direction 1) or down (-1) by 10 % of it, or by 1 % when not coarse.
     */
    public static ConcentrationChecker nudge(BatchContext context, ClusterId id, double direction, boolean coarse)
    {
        return new ConcentrationChecker(context, Messages.undoConcNudgeName$, Messages.redoConcNudgeName$, (model, selected) -> {
            Concentration c = model.getConcentration(id);
            double v = c.value() * (1 + direction * (coarse ? 0.1 : 0.01));
            model.setConcentration(id, Concentration.of(Math.max(0, Math.min(Concentration.LIMITS.getUpper(), v))));
        });
    }

    /**
     * Checks the compounds before a fit; runs on the FX thread.
     * @return true when the fit is to be cancelled: no compound is a library compound on the spectrum (the user is told)
     */
    public static boolean check(BatchContext context, Set<ClusterId> compounds)
    {
        if (compounds.stream().anyMatch(id -> context.getSession().getClusterSet().getCompound(id) != null))
            return false;
        Alerts.show(context.getOwnerWindow(), Messages.noFittableCompoundsText$, Messages.fitConcentrationsMenuName$, Alerts.WARNING, true);
        return true;
    }

    /** The largest concentration of the compound whose line stays under the spectrum at the tops of its peaks. */
    public static double maxPotential(Spectrum spectrum, Compound compound)
    {
        Compound unit = new Compound(compound);
        unit.setConcentration(Concentration.of(1.0));
        LinearSystem line = new LinearSystem(spectrum, false);
        line.addCompounds(List.of(unit));
        double[] y = line.values(), data = spectrum.getData();
        double top = 0, max = Double.POSITIVE_INFINITY;
        for (double v : y)
            top = Math.max(top, v);
        for (int i = 0; i < y.length; i++)
            if (top > 0 && y[i] >= 0.5 * top)
                max = Math.min(max, Math.max(0, data[i]) / y[i]);
        return max;
    }
}
