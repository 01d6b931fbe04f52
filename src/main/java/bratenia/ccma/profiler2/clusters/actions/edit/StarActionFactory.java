/*
 * `addStar` and `removeStar` share one private builder. It returns a `ClusterModelChange` that
 * sets the starred flag of every given compound to a fixed value, so repeating it changes nothing
 * more. Its undo and redo names come from the matching message.
 */
package bratenia.ccma.profiler2.clusters.actions.edit;

import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.clusters.actions.ClusterModelChange;
import bratenia.utils.command.Command;

/**
 * Stars and unstars the selected compounds.
 */
public final class StarActionFactory
{
    private StarActionFactory()
    {
    }

    public static Command addStar(BatchContext context)
    {
        return star(context, true, Messages.adjustStarsAddStarActionName$);
    }

    public static Command removeStar(BatchContext context)
    {
        return star(context, false, Messages.adjustStarsUnstarActionName$);
    }

    private static Command star(BatchContext context, boolean on, String name)
    {
        // The captured `on` fixes the value written, whatever each compound's flag was before.
        return new ClusterModelChange(context, "Undo " + name, "Redo " + name, (m, ids) -> ids.forEach(id -> m.getState(id).setStarred(on)));
    }
}
