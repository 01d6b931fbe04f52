/*
 * Shows the session's cluster model as rows of ClusterId, one per compound, with its name, a
 * converted concentration and check marks for five model flags. Cell text is read from the session
 * each time a cell asks for it, which is why the session's cluster listener refreshes on any
 * cluster change and only resyncs the selection on selection changes. Selection flows both ways:
 * the table pushes its selection to the session through restoreSelection and pulls the session's
 * back in showSelection, with the syncing field keeping each direction from echoing into the
 * other. An "@" query narrows the rows to compounds with a cluster in that ppm range.
 */
package bratenia.ccma.profiler2.table;

import bratenia.ccma.common.ui.data.Dataset;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.profiler2.clusters.ProfilerListener;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The compound table: a row per profiled compound with its concentration in the chosen unit and its flags. Its query
 * ("@ low .. high" or "@ value", in ppm) keeps the compounds with a cluster there. Its selection is the session's.
 */
public final class CompoundTableView extends TableView<ClusterId>
{
    private final ProfileSession session;
    /**
     * Values use this default unit from the start, but the concentration header names a unit only
     * after setUnit has run.
     */
    private ConcentrationUnit unit = ConcentrationUnit.MMOL_PER_LITRE;
    private final javafx.beans.property.ObjectProperty<Dataset> dataset = new javafx.beans.property.SimpleObjectProperty<>();
    /**
     * Set while a table selection is being sent to the session, while refresh replaces the items
     * and while showSelection rebuilds the selection; the selection listener and showSelection
     * both return early while it is set.
     */
    private boolean syncing;

    public CompoundTableView(ProfileSession session)
    {
        this.session = session;
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Column order matters, since setUnit relabels index 1, the concentration column. Each
        // flag column takes a function from model to per-id test, so every cell reads the model
        // current at that moment rather than one fixed at construction.
        getColumns().setAll(List.of(column("Compound", id -> id.getName()), column("Concentration", this::concentration),
            flag("Fitted", m -> id -> m.isFitted(id)), flag("Transformed", m -> id -> m.isTransformed(id)),
            flag("Starred", m -> id -> m.getState(id).isStarred()), flag("Pinned", m -> id -> m.getState(id).isPinned()),
            flag("Modified", m -> id -> m.isModified(id))));
        // Any change of the table's selection, including one caused by clearSelection or by
        // replaced items, would reach the session here, which is why the session-side paths set
        // syncing first.
        getSelectionModel().getSelectedItems().addListener((ListChangeListener<ClusterId>) c -> {
            if (syncing)
                return;
            syncing = true;
            try {
                // The selected items are copied into a new set, so the session is not handed the
                // table's live list.
                session.restoreSelection(new HashSet<>(getSelectionModel().getSelectedItems()));
            }
            finally {
                syncing = false;
            }
        });
        session.getClusterSet().addListener(new ProfilerListener()
        {
            @Override
            public void clustersChanged()
            {
                refresh();
            }

            @Override
            public void selectionChanged()
            {
                // Only the selection changed, so the rows stay and only their selection is applied
                // again.
                showSelection();
            }

            @Override
            public void clusterChanged(ClusterId id, boolean singleClusterChange)
            {
                CompoundTableView.this.refresh();
            }
        });
    }

    private TableColumn<ClusterId,String> column(String title, Function<ClusterId,String> text)
    {
        TableColumn<ClusterId,String> c = new TableColumn<>(title);
        c.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(text.apply(row.getValue())));
        return c;
    }

    private TableColumn<ClusterId,String> flag(String title, Function<ClusterModel,Function<ClusterId,Boolean>> flag)
    {
        return column(title, id -> {
            ClusterModel m = session.getClusterModel();
            // With no model every flag cell is blank; a true flag shows the check mark U+2713.
            return m != null && flag.apply(m).apply(id) ? "\u2713" : "";
        });
    }

    private String concentration(ClusterId id)
    {
        ClusterModel m = session.getClusterModel();
        Concentration c = m == null ? Concentration.NONE : m.getConcentration(id);
        // An unset concentration, or a conversion giving NaN, leaves the cell empty; otherwise the
        // value keeps four significant digits, e.g. 12.3456 shows as "12.35" followed by the unit
        // symbol.
        double value = c.isUnset() ? Double.NaN : unit.fromMillimolar(c.value(), CompoundLibrary.getInstance().getMolarMass(id));
        return Double.isNaN(value) ? "" : String.format("%.4g %s", value, unit.getSymbol());
    }

    public ConcentrationUnit getUnit()
    {
        return unit;
    }

    /** Shows the concentrations in the unit. */
    public void setUnit(ConcentrationUnit unit)
    {
        this.unit = unit;
        getColumns().get(1).setText("Concentration (" + unit.getSymbol() + ")");
        refresh();
    }

    /** The query, or null. */
    public Dataset getDataset()
    {
        return dataset.get();
    }

    /** Shows the compounds the query keeps: all for null. */
    public void setDataset(Dataset dataset)
    {
        // Rows are filtered by the query only when refresh runs, which follows right here.
        this.dataset.set(dataset);
        refresh();
    }

    public javafx.beans.property.ObjectProperty<Dataset> datasetProperty()
    {
        return dataset;
    }

    /** Shows the session's profiled compounds that the query keeps, and the session's selection. */
    @Override
    public void refresh()
    {
        ClusterModel m = session.getClusterModel();
        List<ClusterId> rows = new ArrayList<>();
        Range at = queryRange();
        // With no model or no data the table is left empty; with no query every compound of the
        // model is listed, in the model's order.
        if (m != null && session.hasData())
            for (ClusterId id : m.getCompounds())
                if (at == null || hasClusterIn(id, at))
                    rows.add(id);
        // Replacing the items can change the selection; syncing keeps that change from reaching
        // the session, and showSelection then applies the session's selection to the new rows.
        syncing = true;
        getItems().setAll(rows);
        syncing = false;
        showSelection();
        // super.refresh makes the cells query their value factories again, so concentrations and
        // flags follow the current model.
        super.refresh();
    }

    private void showSelection()
    {
        // A selection change that came from the table is already shown there, so it is not rebuilt
        // here.
        if (syncing)
            return;
        syncing = true;
        getSelectionModel().clearSelection();
        for (ClusterId id : session.getSelectedClusterIds())
            getSelectionModel().select(id);
        syncing = false;
    }

    /** The ppm range of the query "@ low .. high" or "@ value", or null. */
    private Range queryRange()
    {
        String text = getDataset() == null || getDataset().getText() == null ? "" : getDataset().getText().strip();
        if (!text.startsWith("@"))
            return null;
        // For "@ 1.2 .. 3.4" the rest is "1.2 .. 3.4", split into "1.2" and "3.4", giving
        // Range(1.2, 3.4); "@ 2.5" gives one part and Range(2.5, 2.5). Only the first and last
        // parts count, so "@ 1 2 3" gives Range(1, 3).
        String[] bounds = text.substring(1).strip().split("\\s*\\.\\.\\s*|\\s+");
        try {
            return new Range(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[bounds.length - 1]));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean hasClusterIn(ClusterId id, Range ppm)
    {
        Compound c = session.getClusterSet().getCompound(id);
        // While a query is active, a compound the cluster set does not return is never kept.
        for (int i = 0; c != null && i < c.getClusterCount(); i++)
            if (c.getRange(i, true).intersects(ppm))
                return true;
        return false;
    }
}
