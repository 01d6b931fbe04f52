/*
 * Opens a non-modal window over the given owner that holds a table. The "|"-separated titles
 * become its columns, and each string array is one row, with entry i of a row shown in column i.
 * The window is 560 by 320, and `show` returns without waiting for it to close.
 */
package bratenia.ccma.profiler2.clusters.actions.analysis;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A window showing a table of results, a row of texts per compound.
 */
final class ResultTable
{
    private ResultTable()
    {
    }

    /** @param columns the column titles, separated by "|" */
    static void show(Window owner, String title, String columns, List<String[]> rows)
    {
        TableView<String[]> table = new TableView<>();
        // `split` takes a regular expression, so the pipe is escaped. For example
        // "Name|Value|Unit" gives three columns, and trailing empty titles are dropped.
        String[] names = columns.split("\\|");
        for (int i = 0; i < names.length; i++) {
            // The loop index is copied into an effectively final local so that the cell factory
            // can capture it. Every row must therefore have at least as many entries as there are
            // titles.
            int column = i;
            TableColumn<String[],String> c = new TableColumn<>(names[i]);
            c.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[column]));
            table.getColumns().add(c);
        }
        table.getItems().setAll(rows);
        // The last column takes the width the others leave.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(title);
        stage.setScene(new Scene(table, 560, 320));
        stage.show();
    }
}
