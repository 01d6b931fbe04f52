package bratenia.ccma.core.ui.layout;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * A framed part of a form.
 */
public class Section extends StackPane
{
    public Section(Node content)
    {
        super(content);
        setPadding(new Insets(Spacing.scale(1)));
        setStyle("-fx-border-color: -fx-box-border; -fx-border-radius: 3;");
    }
}
