/*
 * Builds one check box per column of the compound table, ticked by the column's current
 * visibility, and shows them in a dialog owned by the batch context's window. OK writes the ticks
 * back to the columns by position; Cancel or closing the dialog without a button marks the task
 * cancelled and leaves the columns unchanged.
 */
package bratenia.ccma.common.gui.table.columns;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;

/**
 * Lets the user choose which columns the compound table shows.
 */
public final class ChangeColumnsAction extends Task
{
    private final BatchContext context;
    private final CompoundTableView table;

    public ChangeColumnsAction(BatchContext context, CompoundTableView table)
    {
        super(true, false);
        this.context = context;
        this.table = table;
    }

    @Override
    public void run()
    {
        super.run();
        // Boxes are added in column order, so box i belongs to column i, which the final loop
        // relies on.
        List<CheckBox> boxes = new ArrayList<>();
        for (TableColumn<?,?> c : table.getColumns()) {
            CheckBox box = new CheckBox(c.getText());
            box.setSelected(c.isVisible());
            boxes.add(box);
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(context.getOwnerWindow());
        dialog.setTitle("Compound Table Columns");
        dialog.getDialogPane().setContent(new VBox(6, boxes.toArray(new CheckBox[0])));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // A dialog closed without pressing a button gives an empty result, which counts as Cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            setCancelled(true);
            return;
        }
        // Columns are matched by index, so the table's column list must not change while the
        // dialog is open.
        for (int i = 0; i < boxes.size(); i++)
            table.getColumns().get(i).setVisible(boxes.get(i).isSelected());
    }
}
