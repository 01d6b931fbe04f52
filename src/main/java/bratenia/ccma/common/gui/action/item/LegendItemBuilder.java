/*
 * Collects a LegendItem's name, tooltip, graphic, hot key and action through chained setters, each
 * returning the same builder, and hands them to the package-private LegendItem constructor on
 * build. Anything not set stays null, so the item has no icon, hot key or action of that kind.
 * icon and graphic write the same field, as do hotKey and accelerator, so the later call of each
 * pair wins.
 */
package bratenia.ccma.common.gui.action.item;

import bratenia.ccma.peak.ImageLoader;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;

/**
 * Builds {@link LegendItem}s.
 */
public final class LegendItemBuilder
{
    private String name;
    private String tooltip;
    private Node graphic;
    private KeyCombination accelerator;
    private EventHandler<? super ActionEvent> onAction;

    /**
     * Private, so builders come only from create().
     */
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

    /** The icon, from the application's resources. */
    public LegendItemBuilder icon(String resource)
    {
        this.graphic = ImageLoader.loadIcon(resource);
        return this;
    }

    public LegendItemBuilder graphic(Node graphic)
    {
        this.graphic = graphic;
        return this;
    }

    /** The hot key, as a key-combination text (e.g. "Shortcut+P"). */
    public LegendItemBuilder hotKey(String keys)
    {
        // The text is parsed at once, so a malformed key text throws IllegalArgumentException here
        // rather than at build.
        this.accelerator = KeyCombination.keyCombination(keys);
        return this;
    }

    public LegendItemBuilder accelerator(KeyCombination accelerator)
    {
        this.accelerator = accelerator;
        return this;
    }

    public LegendItemBuilder onAction(EventHandler<? super ActionEvent> onAction)
    {
        this.onAction = onAction;
        return this;
    }

    /** A new item on every call. */
    public LegendItem build()
    {
        // The builder keeps its values, so calling build again gives another item with the same
        // values and the same graphic node reference; LegendItem puts copies of an ImageView
        // graphic into menus and controls, not the node itself.
        return new LegendItem(name, tooltip, graphic, accelerator, onAction);
    }
}
