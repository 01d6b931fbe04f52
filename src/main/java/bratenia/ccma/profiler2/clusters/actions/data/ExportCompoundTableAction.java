package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.fx.UiThread;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;

/**
 * Exports the compound table as the user sees it: a header of its visible columns' titles, then a row of their cells
 * for each row shown.
 */
public class ExportCompoundTableAction extends DataAction
{
    public ExportCompoundTableAction(BatchContext context)
    {
        super(context, false, false);
    }

    @Override
    public void run()
    {
        super.run();
        List<String[]> rows = new ArrayList<>();
        UiThread.runAndWait(() -> rows.addAll(rows(context.getCompoundTable())));
        Path file = chooseFile(true, getTitle(), FileChooserSpec.CSV_FILTER, baseName() + getFileSuffix());
        if (file == null) {
            setCancelled(true);
            return;
        }
        writeRows(file, rows, getTitle());
    }

    protected String getTitle()
    {
        return "Export compound table";
    }

    /** The end of the file name proposed, after the spectrum's name. */
    protected String getFileSuffix()
    {
        return ".csv";
    }

    /** The rows written, read on the FX thread from the table. */
    protected List<String[]> rows(CompoundTableView table)
    {
        List<String[]> rows = new ArrayList<>();
        List<TableColumn<ClusterId,?>> columns = table.getVisibleLeafColumns();
        rows.add(columns.stream().map(TableColumn::getText).toArray(String[]::new));
        for (ClusterId row : table.getItems())
            rows.add(columns.stream().map(c -> c.getCellData(row)).map(v -> v == null ? "" : v.toString()).toArray(String[]::new));
        return rows;
    }
}
