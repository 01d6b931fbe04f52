/*
 * Flips the session's navigator-shown property at each run, so two runs bring back the first
 * state; the task keeps no state of its own.
 */
package bratenia.ccma.profiler2.clusters.actions.view;

import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.task.Task;

/**
 * Shows or hides the cluster navigator.
 */
public final class ClusterNavigatorAction extends Task
{
    private final ProfileSession session;

    public ClusterNavigatorAction(ProfileSession session)
    {
        super(true, false);
        this.session = session;
    }

    @Override
    public void run()
    {
        super.run();
        session.navigatorShownProperty().set(!session.navigatorShownProperty().get());
    }
}
