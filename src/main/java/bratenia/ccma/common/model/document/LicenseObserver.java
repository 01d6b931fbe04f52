package bratenia.ccma.common.model.document;

import bratenia.ccma.common.model.document.events.DocumentEvent;

/**
 * Told when the open document changes or is saved.
 */
public interface LicenseObserver
{
    void onDocumentChanged(DocumentEvent event);

    void onDocumentSaved();
}
