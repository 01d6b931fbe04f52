package bratenia.ccma.app.ui.legend;

import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.legend.lines.LegendWidgetBase;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

/**
 * Fills a legend pane with a category entry per line group, in the categories' order; the subclass makes the entries.
 */
public abstract class LegendController
{
    private final LegendWidgetBase widget;
    private final VBox pane = new VBox(Spacing.scale(0.5));
    private final Map<Object,LegendEntryBase> entries = new LinkedHashMap<>();

    protected LegendController(LegendWidgetBase widget)
    {
        this.widget = widget;
        pane.setPadding(new Insets(Spacing.scale(0.5)));
        pane.setMinWidth(Spacing.scale(16));
    }

    protected LegendWidgetBase getWidget()
    {
        return widget;
    }

    /** The entry of the group's category. */
    protected abstract LegendEntryBase createCategoryEntry(Object key);

    /** The legend pane, for the window to place beside its plot. */
    public VBox getPane()
    {
        return pane;
    }

    /** Lists the line group in the legend; its entry shows while the group has lines. */
    public void addCategory(Object key)
    {
        LegendEntryBase entry = createCategoryEntry(key);
        entries.put(key, entry);
        entry.update();
        pane.getChildren().add(entry);
        pane.getChildren().sort(Comparator.comparingInt(e -> ((LegendEntryBase) e).getOrder()));
    }

    /** The entry of the group's category, or null. */
    public LegendEntryBase getEntry(Object key)
    {
        return entries.get(key);
    }

    public void dispose()
    {
        entries.values().forEach(LegendEntryBase::dispose);
        entries.clear();
        pane.getChildren().clear();
    }
}
