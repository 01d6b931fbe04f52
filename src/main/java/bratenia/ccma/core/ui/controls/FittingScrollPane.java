package bratenia.ccma.core.ui.controls;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * A scroll pane for content that mostly fits: it scrolls vertically only when it has to.
 */
public class FittingScrollPane extends ScrollPane
{
    public FittingScrollPane(Node content)
    {
        super(content);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
    }
}
