/*
 * Builds an undoable cluster-model change whose step multiplies the concentration of each selected
 * compound by the factor. The factor is shown in the undo and redo names.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;

/**
 * Multiplies the known concentrations of the selected compounds by a factor; undoable.
 */
public final class ConcScaleCommand extends ClusterModelChange
{
    private ConcScaleCommand(BatchContext context, double factor)
    {
        super(context, Messages.printf(Messages.undoConcScaleName$, factor), Messages.printf(Messages.redoConcScaleName$, factor), (model, selected) -> {
            for (var id : selected) {
                Concentration c = model.getConcentration(id);
                // Unset concentrations stay unset, and the fitted flag is kept; for example, 2.0
                // with factor 1.5 becomes 3.0.
                if (!c.isUnset())
                    model.setConcentration(id, Concentration.of(c.value() * factor, c.isFitted()));
            }
        });
    }

    /**
     * The only way to build the command, since the constructor is private.
     */
    public static ConcScaleCommand create(BatchContext context, double factor)
    {
        return new ConcScaleCommand(context, factor);
    }
}
