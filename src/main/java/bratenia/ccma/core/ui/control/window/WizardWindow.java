package bratenia.ccma.core.ui.control.window;

import javafx.stage.Stage;

/**
 * The window of a wizard: the owner of the dialogs and choosers its steps open.
 */
public class WizardWindow extends Stage
{
}
