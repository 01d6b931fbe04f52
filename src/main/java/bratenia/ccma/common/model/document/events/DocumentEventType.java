package bratenia.ccma.common.model.document.events;

/**
 * Change keys of a document's state.
 */
public enum DocumentEventType
{
    /** The document's unsaved-changes state changed. */
    DOCUMENT_SAVE_NEEDED
}
