package bratenia.ccma.core.app.action;

import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.utils.command.Command;

import java.nio.file.Path;

import javafx.stage.Window;

/**
 * The document window that file actions work in.
 */
public interface ActionContext
{
    /** The document the window shows. */
    ObservableModel getDocument();

    /** The folder file choosers start in. */
    Path getInitialDirectory();

    Window getOwnerWindow();

    /** Runs the command as the window runs its commands (undoable ones go on its history). */
    void execute(Command command);
}
