package bratenia.ccma.common.ui.controls.fields;

import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * A date field (yyyy-MM-dd); its value is the start of that day in milliseconds. Its context menu offers the
 * shortcut links, each of which sets a date and then fires the field's action.
 */
public class ExpiryDateField extends ValidatedTextField<Long>
{
    private static final String PATTERN = "yyyy-MM-dd";

    private final ObservableList<LegendItem> shortcutLinks = FXCollections.observableArrayList();

    public ExpiryDateField()
    {
        super("", true);
        setPromptText(PATTERN);
        setPrefColumnCount(8);
        setContextMenu(new ContextMenu());
        shortcutLinks.addListener((ListChangeListener<LegendItem>) c -> {
            getContextMenu().getItems().clear();
            for (LegendItem link : shortcutLinks) {
                MenuItem item = new MenuItem(link.getName());
                item.setOnAction(e -> {
                    link.fire(e);
                    fireEvent(new ActionEvent());
                });
                getContextMenu().getItems().add(item);
            }
        });
    }

    public ObservableList<LegendItem> getShortcutLinks()
    {
        return shortcutLinks;
    }

    /** The date, or null when the text is not one. */
    @Override
    public Long getValue()
    {
        try {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN);
            format.setLenient(false);
            return DateUtils.startOfDay(format.parse(getText().strip()).getTime());
        }
        catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void setValue(Long value)
    {
        setText(value == null ? "" : new SimpleDateFormat(PATTERN).format(value));
    }

    @Override
    public boolean isActive()
    {
        return getValue() != null;
    }
}
