package bratenia.ccma.core.ui.menu.context;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A context menu that prepares its items for the node it is shown on, just before it shows.
 */
public class SettingsContextMenu extends ContextMenu
{
    /** Fills the items for the anchor and tells whether the menu may show; by default the items stay as they are. */
    protected boolean prepareItems(Node anchor)
    {
        return true;
    }

    /** Whether the menu shows on the anchor: by default, when it has items. */
    protected boolean prepareToShow(Node anchor)
    {
        return !getItems().isEmpty();
    }

    @Override
    public void show(Node anchor, double screenX, double screenY)
    {
        if (prepareItems(anchor) && prepareToShow(anchor))
            super.show(anchor, screenX, screenY);
    }

    @Override
    public void show(Node anchor, Side side, double dx, double dy)
    {
        if (prepareItems(anchor) && prepareToShow(anchor))
            super.show(anchor, side, dx, dy);
    }
}
