package bratenia.ccma.common.ui.panes.cells;

import javafx.scene.control.ListCell;

/**
 * A combo box cell that shows its item's text.
 */
public class ComboCell<T> extends ListCell<T>
{
    @Override
    protected void updateItem(T item, boolean empty)
    {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.toString());
    }
}
