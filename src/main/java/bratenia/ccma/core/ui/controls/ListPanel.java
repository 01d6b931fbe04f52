/*
 * Shows a titled list with a check box for each item, kept in step with an observable selection
 * list. The cell factory makes each item's tick lazily and caches it in ticks. Ticking edits the
 * selection, and any selection change resets every cached tick, so the two agree whichever side
 * changes first.
 */
package bratenia.ccma.core.ui.controls;

import bratenia.ccma.common.ui.layout.DisplayItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * A titled list whose items the user ticks; the ticked items are its selection.
 */
public class ListPanel<T> extends VBox
{
    private final StringProperty title = new SimpleStringProperty();
    private final ListView<T> list = new ListView<>();
    private final ObservableList<T> selection = FXCollections.observableArrayList();
    /**
     * Keyed by item, so items need working equals and hashCode; an entry stays after its item
     * leaves the list.
     */
    private final Map<T,BooleanProperty> ticks = new HashMap<>();

    /**
     * @param prompt the text shown while the list is empty
     * @param sorted, filterable, editable how the list is offered (a plain ticked list here)
     */
    public ListPanel(List<T> items, String title, String prompt, boolean sorted, boolean filterable, boolean editable)
    {
        super(4);
        this.title.set(title);
        Label label = new Label();
        label.textProperty().bind(this.title);
        list.setPlaceholder(new Label(prompt));
        list.setCellFactory(CheckBoxListCell.forListView(this::tick, new StringConverter<T>()
        {
            @Override
            public String toString(T item)
            {
                return item instanceof DisplayItem ? ((DisplayItem) item).getDisplayName() : String.valueOf(item);
            }

            @Override
            public T fromString(String text)
            {
                return null;
            }
        }));
        // Setting a tick here calls the tick's listener, but that listener only adds an item that
        // is absent and only removes when unticked, so the selection does not change again.
        selection.addListener((ListChangeListener<T>) c -> ticks.forEach((item, tick) -> tick.set(selection.contains(item))));
        setItems(items);
        VBox.setVgrow(list, Priority.ALWAYS);
        getChildren().addAll(label, list);
    }

    private BooleanProperty tick(T item)
    {
        return ticks.computeIfAbsent(item, i -> {
            // Starts from the selection, so an item selected before its cell exists shows as
            // ticked.
            BooleanProperty tick = new SimpleBooleanProperty(selection.contains(i));
            tick.addListener((o, was, now) -> {
                // The contains check stops a second copy when the selection listener ticks an item
                // already in the selection.
                if (now && !selection.contains(i))
                    selection.add(i);
                else if (!now)
                    selection.remove(i);
            });
            return tick;
        });
    }

    public StringProperty titleProperty()
    {
        return title;
    }

    /** The ticked items; changing it ticks them. */
    public ObservableList<T> getSelection()
    {
        return selection;
    }

    /** Shows the items; ticked items no longer shown are unticked. */
    public void setItems(Collection<T> items)
    {
        list.getItems().setAll(items);
        // With selection a, b and new items b, c, the selection becomes b, and the change event
        // unticks a's cached tick.
        selection.retainAll(items);
    }
}
