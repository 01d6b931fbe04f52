package bratenia.ccma.common.gui.action.item;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Builds {@link LegendItem}s.
 */
public final class LegendItemBuilder
{
    private String name;
    private String tooltip;
    private EventHandler<ActionEvent> onAction;

    private LegendItemBuilder()
    {
    }

    public static LegendItemBuilder create()
    {
        return new LegendItemBuilder();
    }

    public LegendItemBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public LegendItemBuilder tooltip(String tooltip)
    {
        this.tooltip = tooltip;
        return this;
    }

    public LegendItemBuilder onAction(EventHandler<ActionEvent> onAction)
    {
        this.onAction = onAction;
        return this;
    }

    /** A new item on every call. */
    public LegendItem build()
    {
        return new LegendItem(name, tooltip, onAction);
    }
}
