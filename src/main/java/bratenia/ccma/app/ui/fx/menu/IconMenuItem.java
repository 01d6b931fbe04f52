package bratenia.ccma.app.ui.fx.menu;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * A menu item with an icon.
 */
public class IconMenuItem extends MenuItem
{
    public IconMenuItem(String text, Node graphic)
    {
        super(text, graphic);
    }
}
