package bratenia.ccma.core.ui.controls;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

/**
 * A combo box fed through its source items.
 */
public class ListCombo<T> extends ComboBox<T>
{
    /** The items to choose from. */
    public ObservableList<T> getSourceItems()
    {
        return getItems();
    }
}
