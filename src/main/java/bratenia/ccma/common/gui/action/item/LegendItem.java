package bratenia.ccma.common.gui.action.item;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCombination;

/**
 * A user action: its name, tooltip, icon, hot key, enabled state and what it does. Menus, tool bars and links show it.
 */
public class LegendItem
{
    private String name;
    private String tooltip;
    private Node graphic;
    private final KeyCombination accelerator;
    private EventHandler<? super ActionEvent> onAction;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private final List<Labeled> views = new ArrayList<>();
    private MenuItem menuItem;

    /** An item with no name, icon or action yet, for a subclass to set. */
    public LegendItem()
    {
        this(null, null, null, null, null);
    }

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

    public void setText(String text)
    {
        name = text;
        refresh();
    }

    /** The icon's image, or null. */
    public Image getIcon()
    {
        return graphic instanceof ImageView ? ((ImageView) graphic).getImage() : null;
    }

    public void setIcon(Image icon)
    {
        graphic = new ImageView(icon);
        refresh();
    }

    public void setTooltip(Tooltip tooltip)
    {
        this.tooltip = tooltip == null ? null : tooltip.getText();
        refresh();
    }

    public void setOnAction(EventHandler<? super ActionEvent> onAction)
    {
        this.onAction = onAction;
    }

    /** A menu item that shows and runs the item. */
    public MenuItem getMenuItem()
    {
        if (menuItem == null) {
            menuItem = new MenuItem(name, copyGraphic());
            menuItem.disableProperty().bind(enabled.not());
            menuItem.setOnAction(this::fire);
        }
        return menuItem;
    }

    /** Shows the item (icon, tooltip, and the name where there is no icon) on the control until it is released. */
    public void show(Labeled view)
    {
        views.add(view);
        refresh();
    }

    public void release(Node view)
    {
        views.remove(view);
    }

    public void dispose()
    {
        views.clear();
    }

    private void refresh()
    {
        String tip = tooltip != null && !tooltip.isEmpty() ? tooltip : name;
        for (Labeled view : views) {
            view.setGraphic(copyGraphic());
            view.setText(getIcon() == null || getIcon() instanceof WritableImage ? tip : null);
            view.setTooltip(tip == null ? null : new Tooltip(tip));
        }
        if (menuItem != null) {
            menuItem.setText(name);
            menuItem.setGraphic(copyGraphic());
        }
    }
}
