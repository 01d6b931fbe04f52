package bratenia.ccma.app.concentration.fitting.engine;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.profiler2.BatchContext;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds the compounds of a selection that are mixtures, profiled entries no library compound defines, which cannot
 * be snapped; it tells the user of them.
 */
public final class MixtureDetector
{
    private MixtureDetector()
    {
    }

    /** Whether the compounds hold a mixture; then the user has been told. Runs on the FX thread. */
    public static boolean containsMixture(BatchContext context, Set<ClusterId> compounds)
    {
        Set<String> mixtures = compounds.stream().filter(id -> !CompoundLibrary.getInstance().contains(id)).map(ClusterId::getName).collect(Collectors.toCollection(java.util.TreeSet::new));
        if (mixtures.isEmpty())
            return false;
        Alerts.show(context.getOwnerWindow(), "These mixtures cannot be snapped: " + String.join(", ", mixtures), "Compound Snapper", Alerts.WARNING, false);
        return true;
    }
}
