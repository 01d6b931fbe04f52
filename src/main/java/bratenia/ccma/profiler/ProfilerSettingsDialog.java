/*
 * Hosts a ProfilerSettingsPane in a modal dialog and serves as its ProjectContext, handing the
 * pane this dialog's ModificationTracker and the project. The OK button stays disabled until the
 * tracker reports a change and nothing invalid. The tracker's message is mirrored into the
 * validation panel. Pressing OK saves the pane's preferences, and closing the dialog clears the
 * pane's tabs.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.profiler.state.ModificationTracker;

import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * The Profiler's settings: OK saves the changed preferences, which the Profiler's windows follow.
 */
public final class ProfilerSettingsDialog extends BaseDialog implements ProjectContext
{
    private final ModificationTracker tracker = new ModificationTracker();
    private final Project project;
    private ProfilerSettingsPane pane;

    public ProfilerSettingsDialog(Window owner, Project project)
    {
        super(owner, "Profiler Settings", null, true, true);
        this.project = project;
    }

    @Override
    protected Region createContent()
    {
        // The pane is built with this dialog as its context, so the pane's changes reach the
        // tracker that the bindings below read; loading follows construction, as SettingsPane
        // requires of its host.
        pane = new ProfilerSettingsPane(this);
        pane.loadFromPreferences();
        getOkButton().disableProperty().bind(tracker.modifiedProperty().not().or(tracker.invalidProperty()));
        // Shows the message the tracker holds at this moment, because the listener added next
        // fires only on later changes.
        getValidationPanel().showMessage(tracker.messageProperty().get());
        tracker.messageProperty().addListener((o, was, now) -> getValidationPanel().showMessage(now));
        return pane;
    }

    @Override
    protected void handleButton(ButtonBase button)
    {
        super.handleButton(button);
        if (button == getOkButton())
            pane.saveToPreferences();
    }

    @Override
    protected void onClose()
    {
        pane.clearTabs();
    }

    @Override
    public ModificationTracker getModificationTracker()
    {
        return tracker;
    }

    @Override
    public Project getProject()
    {
        return project;
    }
}
