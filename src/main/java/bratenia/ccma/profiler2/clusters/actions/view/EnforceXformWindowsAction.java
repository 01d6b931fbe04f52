/*
 * Inverts the session's enforce-transform-windows property at each run, so one task instance
 * serves to turn the setting both on and off; it keeps no state of its own.
 */
package bratenia.ccma.profiler2.clusters.actions.view;

import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.task.Task;

/**
 * Turns on or off keeping cluster moves inside the transform windows.
 */
public final class EnforceXformWindowsAction extends Task
{
    private final ProfileSession session;

    public EnforceXformWindowsAction(ProfileSession session)
    {
        super(true, false);
        this.session = session;
    }

    @Override
    public void run()
    {
        super.run();
        session.enforceTransformWindowsProperty().set(!session.enforceTransformWindowsProperty().get());
    }
}
