package bratenia.ccma.common.gui.action.item;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * A user action: its name, its tooltip and what it does. Menus, tool bars and links show it.
 */
public class LegendItem
{
    private final String name;
    private final String tooltip;
    private final EventHandler<ActionEvent> onAction;

    LegendItem(String name, String tooltip, EventHandler<ActionEvent> onAction)
    {
        this.name = name;
        this.tooltip = tooltip;
        this.onAction = onAction;
    }

    public String getName()
    {
        return name;
    }

    public String getTooltip()
    {
        return tooltip;
    }

    /** Runs the action. */
    public void fire(ActionEvent event)
    {
        if (onAction != null)
            onAction.handle(event);
    }
}
