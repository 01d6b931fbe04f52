package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.table.CompoundTableView;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports the concentrations of the compounds the table shows. The plain export writes a row per compound: its name,
 * its concentration in the table's unit and whether it was fitted. The DiscoverM export writes the table that tool
 * imports: a row per sample (here the one spectrum) headed "Sample", with a column per compound holding the
 * concentration in mmol/L, empty where it is unknown.
 */
public class ExportDataAction extends ExportCompoundTableAction
{
    private final boolean forDiscoverM;

    /** @param forDiscoverM whether to write the DiscoverM table */
    public ExportDataAction(BatchContext context, boolean forDiscoverM)
    {
        super(context);
        this.forDiscoverM = forDiscoverM;
    }

    @Override
    protected String getTitle()
    {
        return forDiscoverM ? "Export for DiscoverM" : "Export concentrations";
    }

    @Override
    protected String getFileSuffix()
    {
        return forDiscoverM ? "-discoverm.csv" : "-concentrations.csv";
    }

    @Override
    protected List<String[]> rows(CompoundTableView table)
    {
        ConcentrationUnit unit = forDiscoverM ? ConcentrationUnit.MMOL_PER_LITRE : table.getUnit();
        List<String[]> rows = new ArrayList<>();
        List<String> names = new ArrayList<>(List.of("Sample")), values = new ArrayList<>(List.of(String.valueOf(context.getSession().getSpectrumName())));
        rows.add(new String[] {"Compound", "Concentration (" + unit.getSymbol() + ")", "Fitted"});
        for (ClusterId id : table.getItems()) {
            Concentration c = context.getSession().getClusterModel().getConcentration(id);
            String value = c.isUnset() ? "" : String.valueOf(unit.fromMillimolar(c.value(), CompoundLibrary.getInstance().getMolarMass(id)));
            names.add(id.getName());
            values.add(value);
            rows.add(new String[] {id.getName(), value, String.valueOf(c.isFitted())});
        }
        return forDiscoverM ? List.of(names.toArray(new String[0]), values.toArray(new String[0])) : rows;
    }
}
