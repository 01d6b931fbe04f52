package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.profiler2.BatchContext;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Exports the profiled compounds as new compounds centred at their profiled positions ("profiled centers"): each
 * is named "name (profiled)" under an id of its own, derived from that name, so a library can hold them beside the
 * compounds they were profiled from. Unlike the pack ({@link ExportProfiledPackAction}) the file carries no
 * concentrations: it defines compounds, not a profile.
 */
public class ExportProfiledCompoundsAction extends ExportProfiledPackAction
{
    public ExportProfiledCompoundsAction(BatchContext context)
    {
        super(context);
    }

    @Override
    protected String getTitle()
    {
        return "Export profiled compounds (profiled centers)";
    }

    @Override
    protected CompoundDefinition export(CompoundDefinition profiled)
    {
        CompoundDefinition d = new CompoundDefinition(profiled);
        d.setName(profiled.getName() + " (profiled)");
        d.setId(UUID.nameUUIDFromBytes((profiled.getId().uuid() + d.getName()).getBytes(StandardCharsets.UTF_8)));
        return d;
    }

    @Override
    protected boolean exportsConcentrations()
    {
        return false;
    }
}
