package bratenia.ccma.common.model.document.events;

/**
 * A change of a document, told to its observers.
 */
public final class DocumentEvent
{
    private final Object source;

    public DocumentEvent(Object source)
    {
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
}
