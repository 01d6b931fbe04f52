package bratenia.ccma.ui.controls.legend;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;

/**
 * An item of a plot's corner legend, placed in the top right or the top left corner of the plot.
 */
public abstract class LegendItem extends StackPane
{
    protected LegendItem(boolean topRight)
    {
        setAlignment(topRight ? Pos.TOP_RIGHT : Pos.TOP_LEFT);
        setPickOnBounds(false);
    }

    /** Adds the style class (on) or removes it. */
    public void toggleStyleClass(boolean on, String styleClass)
    {
        if (on && !getStyleClass().contains(styleClass))
            getStyleClass().add(styleClass);
        else if (!on)
            getStyleClass().remove(styleClass);
    }

    public void dispose()
    {
    }
}
