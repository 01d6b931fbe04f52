package bratenia.ccma.profiler;

import bratenia.ccma.profiler.state.ModificationTracker;

/**
 * What a settings pane reports to and works for.
 */
public interface ProjectContext
{
    ModificationTracker getModificationTracker();

    /** The open project, or null when there is none. */
    Project getProject();
}
