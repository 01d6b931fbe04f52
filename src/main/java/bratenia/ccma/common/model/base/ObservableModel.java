package bratenia.ccma.common.model.base;

import bratenia.ccma.common.model.document.events.DocumentEventType;
import bratenia.ccma.core.app.action.FileSelection;
import bratenia.ccma.core.model.event.ChangeListener2;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model whose changes are told to listeners by key; as a document it also knows its file, whether it has unsaved
 * changes and whether its content is valid.
 */
public abstract class ObservableModel
{
    /** Where a document's content came from; null for a new document. */
    public enum Origin
    {
        FILE
    }

    private final List<ChangeListener2> listeners = new CopyOnWriteArrayList<>();
    /** The keys each listener listens to; an empty set means all keys. */
    private final Map<ChangeListener2,Set<Object>> keys = new ConcurrentHashMap<>();
    private final Set<String> invalidBy = new HashSet<>();
    private final Set<String> operations = new HashSet<>();
    private boolean dirty;
    private boolean saved;
    private Origin origin;
    private FileSelection.Selection documentSelection;

    /** Listens to the given keys, or to every key when none is given. */
    public void addListener(ChangeListener2 listener, Object... keys)
    {
        this.keys.put(listener, Set.of(keys));
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ChangeListener2 listener)
    {
        listeners.remove(listener);
        keys.remove(listener);
    }

    /** Tells the listeners of the key that it changed. */
    protected void fireChange(Object key)
    {
        for (ChangeListener2 l : listeners) {
            Set<Object> k = keys.get(l);
            if (k != null && (k.isEmpty() || k.contains(key)))
                l.stateChanged(key);
        }
    }

    /** Puts every value back to its default: a new document, with no file, clean and unsaved. */
    public void reset()
    {
        resetToDefaults();
        setDocumentSelection(null);
        setDirty(false);
        setSaved(false);
    }

    /** Sets the model's own values to their defaults. */
    public void resetToDefaults()
    {
        invalidBy.clear();
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /** Marks unsaved changes; a change of this state fires {@link DocumentEventType#DOCUMENT_SAVE_NEEDED}. */
    public void setDirty(boolean dirty)
    {
        if (this.dirty != dirty) {
            this.dirty = dirty;
            fireChange(DocumentEventType.DOCUMENT_SAVE_NEEDED);
        }
    }

    /** Whether the document has been saved to or read from its file. */
    public boolean isSaved()
    {
        return saved;
    }

    public void setSaved(boolean saved)
    {
        this.saved = saved;
    }

    /** Whether some part (e.g. an editor pane) reports the content as invalid. */
    public boolean isInvalid()
    {
        return !invalidBy.isEmpty();
    }

    /** Records whether the given part finds the content invalid. */
    public void setInvalid(boolean invalid, String who)
    {
        if (invalid)
            invalidBy.add(who);
        else
            invalidBy.remove(who);
    }

    /** Marks the start of a long operation on the document. */
    public synchronized void beginOperation(String name)
    {
        operations.add(name);
    }

    public synchronized void endOperation(String name)
    {
        operations.remove(name);
    }

    public synchronized boolean isInOperation()
    {
        return !operations.isEmpty();
    }

    public Origin getOrigin()
    {
        return origin;
    }

    public void setOrigin(Origin origin)
    {
        this.origin = origin;
    }

    public FileSelection.Selection getDocumentSelection()
    {
        return documentSelection;
    }

    /** Sets the document's file; fires {@link FileSelection.Source#DOCUMENT_FILE} only when it really changes. */
    public void setDocumentSelection(FileSelection.Selection selection)
    {
        if (!java.util.Objects.equals(selection, documentSelection)) {
            documentSelection = selection;
            fireChange(FileSelection.Source.DOCUMENT_FILE);
        }
    }
}
