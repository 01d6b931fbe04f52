/*
 * Runs either on ppm ranges a subclass passes in or on one range the user types into PpmDialog,
 * whose OK needs text that parse turns into a Range. With ranges in hand it posts the session's
 * file as search file, takes the spectrometer frequency from the open spectrum, or 600 MHz without
 * one, and passes the map from search through rows into ResultDialog. rows is the step subclasses
 * override: its first array is the table header, each further array one row.
 */
package bratenia.ccma.common.tools.search.actions;

import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.range.Range;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Searches the library for the compounds with a cluster at a ppm (or in a ppm range) that the user enters, starting
 * from the region selected on the spectrum, and shows a row per cluster found. A search with no ppm is refused; a search
 * run records the open spectrum's file as the session's search file.
 */
public class CompoundSearchAction extends Task
{
    /** The message of a search without a valid ppm. */
    public static final String NO_PPM_MSG = "Enter a ppm value or range (e.g. 3.04 or 3.00 .. 3.10)";

    /**
     * Protected so subclasses and the nested dialogs reach the owner window and the session.
     */
    protected final BatchContext context;
    private final List<Range> at;

    public CompoundSearchAction(BatchContext context)
    {
        this(context, null);
    }

    /** @param at the ppm ranges to search at, or null to ask the user */
    protected CompoundSearchAction(BatchContext context, List<Range> at)
    {
        super(false, false);
        this.context = context;
        this.at = at;
    }

    /** The title of the search's dialogs. */
    protected String getTitle()
    {
        return "Compound search";
    }

    @Override
    public void run()
    {
        super.run();
        List<Range> ranges = at;
        if (ranges == null) {
            PpmDialog dialog = new PpmDialog(this);
            dialog.showAndWait();
            // A cancelled dialog leaves ranges null; otherwise the result is the Range that
            // handleButton stored from parse.
            ranges = dialog.isCancelled() ? null : List.of((Range) dialog.getResult());
        }
        // An empty list from a subclass is refused in the same way as a cancelled dialog.
        if (ranges == null || ranges.isEmpty()) {
            setCancelled(true);
            return;
        }
        // The session's file is read inside the posted task, so it is the file current when the
        // task runs.
        context.runLater(() -> context.getSession().setSearchFile(context.getSession().getFile()));
        double frequency = context.getSession().getSpectrum() == null ? 600.0 : context.getSession().getSpectrum().getFrequency();
        new ResultDialog(this, ranges, rows(search(ranges, frequency), ranges, frequency, context.getSession().getClusterModel())).showAndWait();
    }

    /** The table's header and rows: one per cluster found. */
    protected List<String[]> rows(Map<CompoundDefinition,List<Integer>> found, List<Range> ranges, double frequency, ClusterModel profile)
    {
        // Element 0 is the header; ResultDialog takes it as the column names and the rest as data,
        // so an override must keep this layout.
        List<String[]> rows = new ArrayList<>(List.<String[]>of(new String[] {"Compound", "Cluster", "Position (ppm)", "Profiled"}));
        // Clusters are numbered from 1 (index 0 shows as "1"), positions to three decimals (3.0412
        // shows "3.041"). Profiled is "yes" or empty, and empty on every row when there is no
        // ClusterModel.
        found.forEach((d, clusters) -> clusters.forEach(c -> rows.add(new String[] {d.getName(), String.valueOf(c + 1), String.format("%.3f", d.getClusterPpm(c)),
            profile != null && profile.isProfiled(d.getId()) ? "yes" : ""})));
        return rows;
    }

    /** The library's compounds with clusters at the ranges, each with its clusters there, at a spectrometer frequency (MHz). */
    public static Map<CompoundDefinition,List<Integer>> search(List<Range> ranges, double frequency)
    {
        // A LinkedHashMap keeps the library's order, and each list holds cluster indices in rising
        // order, so rows follow both.
        Map<CompoundDefinition,List<Integer>> found = new LinkedHashMap<>();
        for (CompoundDefinition library : CompoundLibrary.getInstance().getDefinitions()) {
            // setFrequency is called on a new definition built from the library one, not on the
            // library's own; the map is keyed by the library definition.
            CompoundDefinition d = new CompoundDefinition(library);
            d.setFrequency(frequency);
            for (int c = 0; c < d.getClusterCount(); c++) {
                // The extent starts as the point of the cluster's ppm, takes in each peak's ppm
                // through union, then gets the cluster's window on both sides through extend; a
                // range hits the cluster when it intersects this extent.
                Range extent = new Range(d.getClusterPpm(c), d.getClusterPpm(c));
                for (int p = 0; p < d.getPeakCount(c); p++)
                    extent = extent.union(new Range(d.getPeakPpm(c, p), d.getPeakPpm(c, p)));
                extent = extent.extend(-d.getWindow(c), d.getWindow(c));
                // The list is created only on a hit, so compounds without one get no entry, and
                // the contains check lists a cluster once even when several ranges hit it.
                for (Range r : ranges)
                    if (extent.intersects(r) && !found.computeIfAbsent(library, k -> new ArrayList<>()).contains(c))
                        found.get(library).add(c);
            }
        }
        return found;
    }

    /** Parses "a" or "a .. b" (ppm); null for anything else. */
    static Range parse(String text)
    {
        // Splits on "..", with any spaces around it, or on whitespace: "3.04" gives the range 3.04
        // to 3.04, "3.00 .. 3.10" gives 3.00 to 3.10, "3 4" gives 3 to 4, "1 .. 2 .. 3" gives
        // null. Trailing empty pieces are dropped, so "3.0.." reads as 3.0, while "..3.0" fails to
        // parse and gives null.
        String[] bounds = text.strip().split("\\s*\\.\\.\\s*|\\s+");
        try {
            // The blank check comes first because splitting a blank text still yields one empty
            // piece.
            return text.isBlank() || bounds.length > 2 ? null : new Range(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[bounds.length - 1]));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /** Asks for the ppm, starting from the region selected on the spectrum. */
    private static final class PpmDialog extends BaseDialog
    {
        private final TextField ppm = new TextField();

        PpmDialog(CompoundSearchAction action)
        {
            super(action.context.getOwnerWindow(), action.getTitle(), null, true, true);
            // A point region shows as one number, a wider one as "lower .. upper", both to four
            // decimals, which parse reads back.
            Range selected = action.context.getSession().hasData() ? action.context.getSession().selectedRegion(Unit.PPM) : null;
            if (selected != null)
                ppm.setText(selected.width() == 0 ? String.format("%.4f", selected.getLower()) : String.format("%.4f .. %.4f", selected.getLower(), selected.getUpper()));
        }

        @Override
        protected Region createContent()
        {
            // The binding and the listener both re-parse on every edit; check runs once here so
            // text filled in by the constructor is judged before the first edit.
            getOkButton().disableProperty().bind(ppm.textProperty().map(t -> parse(t) == null));
            ppm.textProperty().addListener((o, was, now) -> check());
            check();
            return new VBox(Spacing.scale(0.5), new Label("Search the library for clusters at (ppm):"), ppm);
        }

        private void check()
        {
            if (parse(ppm.getText()) == null)
                getValidationPanel().show(NO_PPM_MSG, MessageType.ERR);
            else
                getValidationPanel().clear();
        }

        @Override
        protected void handleButton(ButtonBase button)
        {
            super.handleButton(button);
            // The result is set for whichever button is pressed; run reads it only when the dialog
            // is not cancelled.
            setResult(parse(ppm.getText()));
        }
    }

    /** Shows the compounds found in a table. */
    private static final class ResultDialog extends BaseDialog
    {
        private final List<String[]> rows;

        ResultDialog(CompoundSearchAction action, List<Range> ranges, List<String[]> rows)
        {
            // Ranges are joined by commas, e.g. 3.04 and 3.00..3.10 give "Compound search results:
            // 3.040, 3.000 .. 3.100 ppm".
            super(action.context.getOwnerWindow(), action.getTitle() + " results: " + ranges.stream().map(r -> r.width() == 0 ? String.format("%.3f", r.getLower())
                : String.format("%.3f .. %.3f", r.getLower(), r.getUpper())).reduce((a, b) -> a + ", " + b).orElse("") + " ppm", null, false, true);
            this.rows = rows;
        }

        @Override
        protected Region createContent()
        {
            TableView<String[]> table = new TableView<>();
            String[] header = rows.get(0);
            for (int i = 0; i < header.length; i++) {
                // A copy of the loop index, because the cell lambda needs an effectively final
                // value.
                int column = i;
                TableColumn<String[],String> c = new TableColumn<>(header[i]);
                c.setCellValueFactory(row -> new ReadOnlyStringWrapper(row.getValue()[column]));
                table.getColumns().add(c);
            }
            // With only the header found, the table is empty and shows the placeholder.
            table.getItems().setAll(rows.subList(1, rows.size()));
            table.setPlaceholder(new Label("No compound of the library has a cluster there"));
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
            return table;
        }
    }
}
