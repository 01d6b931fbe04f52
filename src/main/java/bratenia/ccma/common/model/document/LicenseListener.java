package bratenia.ccma.common.model.document;

import bratenia.ccma.common.model.document.events.DocumentEvent;

/**
 * A {@link LicenseObserver} that ignores every event; subclasses override what they need.
 */
public abstract class LicenseListener implements LicenseObserver
{
    @Override
    public void onDocumentChanged(DocumentEvent event)
    {
    }

    @Override
    public void onDocumentSaved()
    {
    }
}
