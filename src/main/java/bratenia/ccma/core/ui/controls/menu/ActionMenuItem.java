package bratenia.ccma.core.ui.controls.menu;

import javafx.scene.control.MenuItem;

/**
 * A menu item that runs an action; its text and user data are set when its menu is prepared.
 */
public class ActionMenuItem extends MenuItem
{
}
