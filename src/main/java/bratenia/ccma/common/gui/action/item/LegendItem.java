package bratenia.ccma.common.gui.action.item;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * A user action: its name, tooltip, icon, hot key, enabled state and what it does. Menus, tool bars and links show it.
 */
public class LegendItem
{
    private final String name;
    private final String tooltip;
    private final Node graphic;
    private final KeyCombination accelerator;
    private final EventHandler<? super ActionEvent> onAction;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);

    LegendItem(String name, String tooltip, Node graphic, KeyCombination accelerator, EventHandler<? super ActionEvent> onAction)
    {
        this.name = name;
        this.tooltip = tooltip;
        this.graphic = graphic;
        this.accelerator = accelerator;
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

    /** The icon, or null. */
    public Node getGraphic()
    {
        return graphic;
    }

    /** A copy of the icon for another control (a node has one parent), or null. */
    public Node copyGraphic()
    {
        return graphic instanceof ImageView ? new ImageView(((ImageView) graphic).getImage()) : null;
    }

    /** The hot key, or null. */
    public KeyCombination getAccelerator()
    {
        return accelerator;
    }

    public BooleanProperty enabledProperty()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled.set(enabled);
    }

    /** Runs the action, if it has one and is enabled. */
    public void fire(ActionEvent event)
    {
        if (onAction != null && enabled.get())
            onAction.handle(event);
    }
}
