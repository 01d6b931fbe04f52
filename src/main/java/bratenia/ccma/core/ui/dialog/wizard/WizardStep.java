package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.ui.components.ValidationPanel.Message;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.StackPane;

/**
 * One page of a {@link Wizard}. The wizard goes on from it once it is complete and no task of it is running.
 */
public class WizardStep extends StackPane
{
    private final Wizard wizard;
    private String summary;
    private final ReadOnlyBooleanWrapper complete = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();
    private final ReadOnlyObjectWrapper<Message> message = new ReadOnlyObjectWrapper<>();
    private final List<Refreshable> refreshables = new CopyOnWriteArrayList<>();

    /**
     * @param summary the line the wizard shows above the page
     */
    public WizardStep(String id, Wizard wizard, String summary)
    {
        setId(id);
        this.wizard = wizard;
        this.summary = summary;
    }

    public Wizard getWizard()
    {
        return wizard;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setComplete(boolean complete)
    {
        this.complete.set(complete);
    }

    /** Marks the step as the last one: nothing is left to fill in, the wizard finishes from it. */
    public void setFinal(boolean last)
    {
        if (last)
            setComplete(true);
    }

    public ReadOnlyBooleanProperty completeProperty()
    {
        return complete.getReadOnlyProperty();
    }

    /** Whether a task of this step is running. */
    public boolean isBusy()
    {
        return busy.get();
    }

    ReadOnlyBooleanProperty busyProperty()
    {
        return busy.getReadOnlyProperty();
    }

    void setBusy(boolean busy)
    {
        this.busy.set(busy);
    }

    public void setMessage(String text, MessageType type)
    {
        setMessage(new Message(text, type));
    }

    /** Shows the message under the page; null clears it. */
    public void setMessage(Message message)
    {
        this.message.set(message);
    }

    Message getMessage()
    {
        return message.get();
    }

    ReadOnlyObjectProperty<Message> messageProperty()
    {
        return message.getReadOnlyProperty();
    }

    public void addRefreshable(Refreshable r)
    {
        refreshables.add(r);
    }

    public void removeRefreshable(Refreshable r)
    {
        refreshables.remove(r);
    }

    /** Brings the step up to date: when it is shown and when a task of it ends. */
    void refresh()
    {
        refreshables.forEach(Refreshable::refresh);
    }

    /** Releases what the step holds; runs once, when the wizard closes. */
    protected void dispose()
    {
        onExit();
        onLeave();
        onDispose();
        deactivate();
        removeListener();
    }

    private final BooleanProperty available = new SimpleBooleanProperty(true);

    /** The wizard, for steps that ask their model for it. */
    public Wizard getModel()
    {
        return wizard;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    /** Whether the step applies: the wizard skips an unavailable step. */
    public void setAvailable(boolean available)
    {
        this.available.set(available);
    }

    BooleanProperty availableProperty()
    {
        return available;
    }

    /** Whether the step keeps its messages back; never here. */
    public boolean isMessageSuppressed()
    {
        return false;
    }

    /** Runs each time the step is shown. */
    protected void onEnter()
    {
    }

    /** Teardown hook: runs once, when the wizard closes. */
    protected void onExit()
    {
    }

    /** Teardown hook: runs once, when the wizard closes. */
    protected void onLeave()
    {
    }

    /** Teardown hook: runs once, when the wizard closes. */
    protected void onDispose()
    {
    }

    /** Teardown hook: runs once, when the wizard closes. */
    protected void deactivate()
    {
    }

    /** Teardown hook: runs once, when the wizard closes. */
    protected void removeListener()
    {
    }
}
