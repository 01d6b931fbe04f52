package bratenia.ccma.core.ui.controls.fields;

import javafx.scene.control.TextArea;

/**
 * A text area that shows a text the user can select and copy but not edit.
 */
public class ReadOnlyTextArea extends TextArea
{
    public ReadOnlyTextArea(String text)
    {
        super(text);
        setEditable(false);
        setWrapText(false);
    }
}
