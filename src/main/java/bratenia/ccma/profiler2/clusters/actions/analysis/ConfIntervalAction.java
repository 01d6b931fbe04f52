/*
 * For each shown compound with a set concentration, builds its line at concentration 1 on the
 * session spectrum. It then sums the normal matrix of these lines and the residual sum of squares
 * over the points any line covers. The inverse of the normal matrix, scaled by the residual
 * variance, gives each concentration's variance. The result table lists each compound's name, its
 * concentration and bounds at 1.96 standard errors.
 */
package bratenia.ccma.profiler2.clusters.actions.analysis;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.profiler2.analysis.SpectrumFit;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Shows the 95 % confidence interval of each profiled compound's concentration, from the linear least-squares model
 * of the spectrum as the sum of the compounds' lines: the residual variance over the compounds' peaks times the
 * inverse of the normal matrix.
 */
public final class ConfIntervalAction extends Task
{
    private final BatchContext context;

    public ConfIntervalAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SpectrumFit fit = context.spectrumFit();
        List<Compound> compounds = new ArrayList<>();
        List<double[]> lines = new ArrayList<>();
        double top = 0;
        for (Compound c : fit.compounds()) {
            // Compounds with no concentration are skipped, so they are neither columns of the
            // model nor rows of the result.
            if (c.getConcentration().isUnset())
                continue;
            Compound unit = new Compound(c);
            unit.setConcentration(Concentration.of(1.0));
            LinearSystem line = new LinearSystem(context.getSession().getSpectrum(), true);
            line.addCompounds(List.of(unit));
            compounds.add(c);
            lines.add(line.values());
            for (double v : line.values())
                top = Math.max(top, v);
        }
        double[] rest = fit.residual();
        int p = lines.size(), n = 0;
        double ss = 0;
        // With no usable compound p is 0, yet the matrix is still made 1 by 1 so the decomposition
        // below has an input; no entry of it is read then.
        RealMatrix normal = MatrixUtils.createRealMatrix(Math.max(p, 1), Math.max(p, 1));
        for (int i = 0; i < rest.length; i++) {
            boolean used = false;
            for (double[] l : lines)
                used |= l[i] > 1e-3 * top;
            if (!used)
                continue;
            n++;
            ss += rest[i] * rest[i];
            for (int j = 0; j < p; j++)
                for (int k = 0; k < p; k++)
                    normal.addToEntry(j, k, lines.get(j)[i] * lines.get(k)[i]);
        }
        // The residual variance uses n - p degrees of freedom. When there are no more points than
        // compounds, the variance is taken as 0, so every interval collapses to the concentration
        // itself.
        RealMatrix covariance = new SingularValueDecomposition(normal).getSolver().getInverse().scalarMultiply(n > p ? ss / (n - p) : 0);
        List<String[]> rows = new ArrayList<>();
        for (int j = 0; j < p; j++) {
            double c = compounds.get(j).getConcentration().value(), half = 1.96 * Math.sqrt(Math.max(0, covariance.getEntry(j, j)));
            rows.add(new String[] { compounds.get(j).getName(), String.format("%.4f", c), String.format("%.4f", c - half), String.format("%.4f", c + half) });
        }
        ResultTable.show(context.getOwnerWindow(), Messages.calculateConcConfInterval$, Messages.confIntervalColumns$, rows);
    }
}
