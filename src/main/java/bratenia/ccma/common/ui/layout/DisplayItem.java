package bratenia.ccma.common.ui.layout;

/**
 * An item that gives the text a list shows for it.
 */
public interface DisplayItem
{
    String getDisplayName();
}
