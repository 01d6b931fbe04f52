package bratenia.ccma.overlay;

import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.gui.action.item.LegendItemBuilder;
import bratenia.ccma.common.tools.search.actions.CompoundSearchAction;
import bratenia.ccma.common.tools.search.actions.ProfilerSearchAction;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a Profiler window's action set: the search items every set has. Subclasses build their own items and
 * keep the enabled states up to date in {@link #updateActions()}, which the constructor does not call.
 */
public abstract class ProfilerAction
{
    private BatchContext context;

    public final LegendItem compoundSearchAction = LegendItemBuilder.create().name("Compound Search").icon("/graphics/icons/profiler/24x24/compound.search.png")
        .hotKey("Shortcut+F").onAction(event -> this.context.execute(new CompoundSearchAction(this.context))).build();

    public final LegendItem profilerSearchAction = LegendItemBuilder.create().name("Profiler Search").icon("/graphics/icons/profiler/24x24/grouped.search.png")
        .hotKey("Shortcut+G").onAction(event -> this.context.execute(new ProfilerSearchAction(this.context))).build();

    public final LegendItem referenceSearchAction = LegendItemBuilder.create().name("Search at Reference Compound")
        .onAction(event -> this.context.execute(new ProfilerSearchAction(this.context, referenceRanges(), false))).build();

    public final LegendItem referenceMatchAction = LegendItemBuilder.create().name("Match Reference Compound")
        .onAction(event -> this.context.execute(new ProfilerSearchAction(this.context, referenceRanges(), true))).build();

    protected ProfilerAction(BatchContext context)
    {
        this.context = context;
    }

    /** The ppm ranges of the session's reference compound's clusters; empty without one. */
    private List<Range> referenceRanges()
    {
        List<Range> ranges = new ArrayList<>();
        Compound reference = context.getSession().getReferenceCompound();
        for (int c = 0; reference != null && c < reference.getClusterCount(); c++)
            ranges.add(reference.getRange(c, true));
        return ranges;
    }

    /** Brings the search items' enabled states up to date: they search while the session is not locked. */
    protected void updateActions()
    {
        boolean unlocked = !context.getSession().isLocked();
        compoundSearchAction.setEnabled(unlocked);
        profilerSearchAction.setEnabled(unlocked);
    }

    /** Releases what the action set holds. */
    public void dispose()
    {
    }
}
