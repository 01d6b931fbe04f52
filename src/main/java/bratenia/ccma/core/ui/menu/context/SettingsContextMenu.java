package bratenia.ccma.core.ui.menu.context;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A context menu that prepares its items for the node it is shown on, just before it shows.
 */
public class SettingsContextMenu extends ContextMenu
{
    /** Fills the items for the anchor; by default they stay as they are. */
    protected void prepareItems(Node anchor)
    {
    }

    /** Whether the menu shows on the anchor: by default, when it has items. */
    protected boolean prepareToShow(Node anchor)
    {
        return !getItems().isEmpty();
    }

    @Override
    public void show(Node anchor, double screenX, double screenY)
    {
        prepareItems(anchor);
        if (prepareToShow(anchor))
            super.show(anchor, screenX, screenY);
    }
}
