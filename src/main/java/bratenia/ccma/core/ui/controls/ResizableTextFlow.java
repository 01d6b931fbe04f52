package bratenia.ccma.core.ui.controls;

import javafx.scene.text.TextFlow;

/**
 * A text flow that wraps its text to the width it is given.
 */
public class ResizableTextFlow extends TextFlow
{
    @Override
    protected double computePrefWidth(double height)
    {
        return Math.min(super.computePrefWidth(height), getMaxWidth() > 0 ? getMaxWidth() : Double.MAX_VALUE);
    }
}
