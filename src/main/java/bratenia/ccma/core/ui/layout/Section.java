package bratenia.ccma.core.ui.layout;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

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

    /** A section with a title over its content. */
    public Section(String title, Node content)
    {
        this(new VBox(Spacing.scale(0.5), new Label(title), content));
    }

    /** The space between the frame and the content. */
    public void setContentPadding(Insets padding)
    {
        setPadding(padding);
    }
}
