package bratenia.ccma.profiler2.clusters.actions.analysis;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.profiler2.analysis.SpectrumFit;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each profiled compound's match factor: how well its line matches what is left of the spectrum for it (the
 * spectrum less the other compounds), as the cosine of the two over the compound's peaks, in percent.
 */
public final class MatchFactorAction extends Task
{
    private final BatchContext context;

    public MatchFactorAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SpectrumFit fit = context.spectrumFit();
        double[] rest = fit.residual();
        List<String[]> rows = new ArrayList<>();
        for (Compound c : fit.compounds()) {
            LinearSystem own = new LinearSystem(context.getSession().getSpectrum(), true);
            own.addCompounds(List.of(c));
            rows.add(new String[] { c.getName(), String.format("%.4f", c.getConcentration().value()), String.format("%.1f", 100 * matchFactor(own.values(), rest)) });
        }
        ResultTable.show(context.getOwnerWindow(), Messages.calculateMatchFactors$, Messages.matchFactorColumns$, rows);
    }

    /** The cosine of the line and the line plus the rest, over the points where the line exceeds 1 % of its top. */
    static double matchFactor(double[] line, double[] rest)
    {
        double top = 0, ab = 0, aa = 0, bb = 0;
        for (double v : line)
            top = Math.max(top, v);
        for (int i = 0; i < line.length; i++)
            if (top > 0 && line[i] > 0.01 * top) {
                double b = line[i] + rest[i];
                ab += line[i] * b;
                aa += line[i] * line[i];
                bb += b * b;
            }
        return aa == 0 || bb == 0 ? 0 : Math.max(0, ab / Math.sqrt(aa * bb));
    }
}
