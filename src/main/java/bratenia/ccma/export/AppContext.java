package bratenia.ccma.export;

import bratenia.ccma.common.gui.files.ChooserContext;

import javafx.stage.Window;

/**
 * What the export wizard needs of the window that opens it.
 */
public interface AppContext
{
    ChooserContext getChooserContext();

    Window getOwnerWindow();
}
