/*
 * Asks the user for a colour in a modal dialog and, on OK, sets it as the custom colour of each
 * selected compound through a ClusterModelChange. That change edits a copy of the profile and
 * keeps the replaced profile for undo. The action runs the change itself, takes its no-op flag and
 * hands undo to the change's inverse.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

/**
 * Asks for a colour and gives it to the selected compounds' lines.
 */
public final class ChooseColorAction extends Task
{
    private final BatchContext context;
    /**
     * Set by run only once the user confirms; inverse delegates to it.
     */
    private ClusterModelChange change;

    public ChooseColorAction(BatchContext context)
    {
        super(true, true);
        this.context = context;
        setUndoMenuName("Undo " + Messages.chooseColorActionName$);
        setRedoMenuName("Redo " + Messages.chooseColorActionName$);
    }

    @Override
    public void run()
    {
        super.run();
        ColorPicker picker = new ColorPicker(Color.RED);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(context.getOwnerWindow());
        dialog.setTitle(Messages.chooseColorActionName$);
        dialog.getDialogPane().setContent(picker);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // A dialog closed without a button gives an empty result, counted as cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            setCancelled(true);
            return;
        }
        // JavaFX writes the colour as hex text, e.g. 0xff0000ff for opaque red.
        String color = picker.getValue().toString();
        change = new ClusterModelChange(context, getUndoMenuName(), getRedoMenuName(), (m, ids) -> ids.forEach(id -> m.getState(id).setCustomColor(color)));
        change.run();
        // When every selected compound already has this colour, the copy equals the profile, so
        // nothing is recorded.
        setNoOp(change.isNoOp());
    }

    @Override
    public Command inverse()
    {
        return change.inverse();
    }
}
