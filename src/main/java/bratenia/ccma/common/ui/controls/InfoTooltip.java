package bratenia.ccma.common.ui.controls;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A tooltip with explanatory text, wrapped to a readable width.
 */
public class InfoTooltip extends Tooltip
{
    public InfoTooltip()
    {
        this(null);
    }

    public InfoTooltip(String text)
    {
        super(text);
        setWrapText(true);
        setMaxWidth(400);
        setShowDuration(Duration.seconds(30));
    }
}
