package bratenia.ccma.core.ui.control;

import bratenia.ccma.common.gui.action.item.LegendItem;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A button with a text and an icon, or the button of a legend item, which shows the item and runs it.
 */
public class ActionButtonBase extends Button
{
    private final LegendItem item;

    public ActionButtonBase(String text)
    {
        super(text);
        item = null;
    }

    public ActionButtonBase(String text, Node graphic)
    {
        super(text, graphic);
        item = null;
    }

    public ActionButtonBase(String text, Image icon)
    {
        this(text, new ImageView(icon));
    }

    public ActionButtonBase(LegendItem item)
    {
        this.item = item;
        item.show(this);
        setOnAction(item::fire);
        disableProperty().bind(item.enabledProperty().not());
    }

    /** Stops showing the item, when the button is taken away. */
    public void release()
    {
        if (item != null)
            item.release(this);
    }
}
