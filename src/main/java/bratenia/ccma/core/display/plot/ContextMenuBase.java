package bratenia.ccma.core.display.plot;

import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.range.Range;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * The context menu of the Processor's chart; its items are made again each time it shows.
 */
public class ContextMenuBase extends ContextMenu
{
    private final MenuItem wholeSpectrumItem = new MenuItem("Show the whole spectrum");

    public ContextMenuBase(ProcessorContext processor)
    {
        wholeSpectrumItem.setOnAction(e -> processor.getChart().getDisplay().getViewport().setRange(Range.ALL));
    }

    /** Makes the items for the owner; returns whether the menu shows. */
    protected boolean prepareMenu(Node owner)
    {
        getItems().setAll(wholeSpectrumItem);
        return true;
    }

    @Override
    public void show(Node anchor, double screenX, double screenY)
    {
        if (prepareMenu(anchor))
            super.show(anchor, screenX, screenY);
    }

    public void dispose()
    {
        hide();
        getItems().clear();
    }
}
