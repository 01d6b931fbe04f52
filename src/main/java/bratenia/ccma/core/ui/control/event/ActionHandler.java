package bratenia.ccma.core.ui.control.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handles a control's action.
 */
@FunctionalInterface
public interface ActionHandler extends EventHandler<ActionEvent>
{
}
