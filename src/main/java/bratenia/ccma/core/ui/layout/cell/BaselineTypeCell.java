package bratenia.ccma.core.ui.layout.cell;

import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;

import javafx.scene.control.ListCell;

/**
 * A list cell that shows a baseline type by its display name.
 */
public class BaselineTypeCell extends ListCell<BaselineType>
{
    @Override
    protected void updateItem(BaselineType item, boolean empty)
    {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.toString());
    }
}
