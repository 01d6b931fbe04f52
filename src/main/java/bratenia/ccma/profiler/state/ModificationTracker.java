/*
 * Merges change and validity flags from several named owners of a settings editor into two
 * read-only boolean properties, plus a shared message property. Each owner raises or clears its
 * own flag through setModified or setInvalid, keyed by its owner string. An aggregate stays true
 * while any owner's key remains in its set, so one part clearing its flag does not hide another
 * part's flag.
 */
package bratenia.ccma.profiler.state;

import bratenia.ccma.common.ui.components.ValidationPanel.Message;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Collects whether the parts of a settings editor have changes and whether they are valid, and the message to show.
 */
public final class ModificationTracker
{
    /**
     * Owner keys are set members, so raising a flag twice for the same owner counts once, and a
     * single clear removes it.
     */
    private final Set<String> modifiedBy = new HashSet<>();
    private final Set<String> invalidBy = new HashSet<>();
    private final ReadOnlyBooleanWrapper modified = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper invalid = new ReadOnlyBooleanWrapper();
    private final ObjectProperty<Message> message = new SimpleObjectProperty<>();

    public void setModified(boolean isModified, String owner)
    {
        if (isModified)
            modifiedBy.add(owner);
        else
            modifiedBy.remove(owner);
        modified.set(!modifiedBy.isEmpty());
    }

    public void setInvalid(boolean isInvalid, String owner)
    {
        if (isInvalid)
            invalidBy.add(owner);
        else
            invalidBy.remove(owner);
        invalid.set(!invalidBy.isEmpty());
    }

    /** The message to show; null for none. */
    public void setMessage(Message m)
    {
        message.set(m);
    }

    public ReadOnlyBooleanProperty modifiedProperty()
    {
        // Callers get only the read-only view, so the aggregate can change only through
        // setModified.
        return modified.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty invalidProperty()
    {
        return invalid.getReadOnlyProperty();
    }

    public ObjectProperty<Message> messageProperty()
    {
        return message;
    }
}
