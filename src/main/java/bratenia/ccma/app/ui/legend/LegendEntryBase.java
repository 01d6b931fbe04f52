package bratenia.ccma.app.ui.legend;

import bratenia.ccma.app.graph.core.LegendHost;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.legend.lines.ContentsListener;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.legend.ui.LegendEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A category of the legend: a header with the title (a click expands or collapses it) and the category's buttons, over
 * a row per line of its group in the line model.
 */
public abstract class LegendEntryBase extends VBox
{
    private final LegendHost host;
    private final Object key;
    private final int order;
    private final FlowPane buttonBox = new FlowPane(Spacing.scale(0.25), Spacing.scale(0.25));
    private final ObservableList<LegendItem> buttons = FXCollections.observableArrayList();
    private final BooleanProperty expanded = new SimpleBooleanProperty(true);
    private final VBox rows = new VBox(Spacing.scale(0.25));
    private final Map<Object,LegendEntry> subEntries = new LinkedHashMap<>();
    private final ContentsListener contentsListener = owner -> update();

    /** Makes the entry; the owner calls {@link #update()} once the subclass is built. */
    protected LegendEntryBase(LegendHost host, String title, Object key, int order)
    {
        super(Spacing.scale(0.25));
        this.host = host;
        this.key = key;
        this.order = order;
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");
        titleLabel.setOnMouseClicked(e -> expanded.set(!expanded.get()));
        HBox header = new HBox(Spacing.scale(0.5), titleLabel, buttonBox);
        header.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(buttonBox, Priority.ALWAYS);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPrefWrapLength(0);
        rows.visibleProperty().bind(expanded);
        rows.managedProperty().bind(expanded);
        getChildren().addAll(header, rows);
        buttons.addListener((Observable o) -> showButtons());
        getLineModel().addContentsListener(key, contentsListener);
    }

    protected LegendHost getHost()
    {
        return host;
    }

    /** The line model whose group the entry lists. */
    public LineModel getLineModel()
    {
        return host.getContext().getLineModel();
    }

    public Object getKey()
    {
        return key;
    }

    public int getOrder()
    {
        return order;
    }

    /** The buttons of the category's header. */
    public ObservableList<LegendItem> getButtons()
    {
        return buttons;
    }

    public BooleanProperty expandedProperty()
    {
        return expanded;
    }

    /** The row of the line, or null. */
    public LegendEntry getEntry(Object id)
    {
        return subEntries.get(id);
    }

    /** The row of a line of the group. */
    protected LegendEntry createSubEntry(Object id)
    {
        return new LegendEntry(id, getLineModel(), true);
    }

    /** Brings the rows in line with the group's lines; the entry shows while there are any. */
    protected void update()
    {
        LineModel lines = getLineModel();
        List<Object> ids = lines.hasGroup(key) ? lines.getLines(key) : List.of();
        for (Iterator<Map.Entry<Object,LegendEntry>> it = subEntries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object,LegendEntry> e = it.next();
            if (!ids.contains(e.getKey())) {
                e.getValue().dispose();
                it.remove();
            }
        }
        List<Node> shown = new ArrayList<>();
        for (Object id : ids)
            shown.add(subEntries.computeIfAbsent(id, this::createSubEntry));
        rows.getChildren().setAll(shown);
        setVisible(!ids.isEmpty());
        setManaged(!ids.isEmpty());
    }

    private void showButtons()
    {
        for (Node n : buttonBox.getChildren())
            ((ActionButtonBase) n).release();
        List<Node> shown = new ArrayList<>();
        for (LegendItem item : buttons)
            shown.add(new ActionButtonBase(item));
        buttonBox.getChildren().setAll(shown);
    }

    public void dispose()
    {
        getLineModel().removeContentsListener(contentsListener);
        subEntries.values().forEach(LegendEntry::dispose);
        subEntries.clear();
        buttons.clear();
    }
}
