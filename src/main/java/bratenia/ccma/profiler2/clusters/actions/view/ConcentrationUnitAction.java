/*
 * Applies the unit fixed at construction to the context's compound table;
 * CompoundTableView.setUnit then relabels the concentration column with the unit's symbol and
 * refreshes, so every value is converted again.
 */
package bratenia.ccma.profiler2.clusters.actions.view;

import bratenia.ccma.core.units.ConcentrationUnit;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

/**
 * Shows the compound table's concentrations in a unit.
 */
public final class ConcentrationUnitAction extends Task
{
    private final BatchContext context;
    private final ConcentrationUnit unit;

    public ConcentrationUnitAction(BatchContext context, ConcentrationUnit unit)
    {
        super(true, false);
        this.context = context;
        this.unit = unit;
    }

    @Override
    public void run()
    {
        super.run();
        context.getCompoundTable().setUnit(unit);
    }
}
