/*
 * Writes the session's file, modified flag, locked flag and selection to the log at info level.
 * When a spectrum is loaded, it also logs the spectrum's size, frequency and pH. It then logs one
 * line per profiled compound with its concentration and peak fit values.
 */
package bratenia.ccma.profiler2.clusters.actions.analysis;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

/**
 * A debug item: writes the session's state (spectrum, profile, selection, locks) to the log.
 */
public final class DebugAction extends Task
{
    private final BatchContext context;

    public DebugAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        ProfileSession session = context.getSession();
        Spectrum s = session.getSpectrum();
        ClusterModel model = session.getClusterModel();
        Log.info("session: file %s, modified %b, locked %b, selected %s", session.getFile(), session.isModified(), session.isLocked(), session.getSelectedClusterIds());
        if (s != null)
            Log.info("spectrum: %d points, %.2f MHz, pH %s", s.getSize(), s.getFrequency(), s.getPh());
        // When there is no profile, the loop runs over an empty set, so only the session line and,
        // if present, the spectrum line are logged.
        for (ClusterId id : model == null ? java.util.Set.<ClusterId>of() : model.getCompounds())
            Log.info("  %s: %s, offsets %s", id.getName(), model.getConcentration(id), model.getPeakFits(id).values());
    }
}
