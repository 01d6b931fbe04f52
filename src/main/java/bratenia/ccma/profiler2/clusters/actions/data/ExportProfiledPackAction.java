package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the profiled compounds as a compound pack: each compound's library definition under its own id and name,
 * with its clusters moved to their profiled positions, followed by a {@code concentration <mmol/L> <fitted>} line
 * when it has one. The library loader reads the pack as a library (it skips the concentration lines), and
 * {@link ImportMetaProfileAction} reads it back as a meta profile: a profile without a spectrum.
 */
public class ExportProfiledPackAction extends DataAction
{
    private static final String TITLE = "Export profiled compound pack";

    public ExportProfiledPackAction(BatchContext context)
    {
        super(context, false, false);
    }

    /** The title of the file chooser and of messages. */
    protected String getTitle()
    {
        return TITLE;
    }

    @Override
    public void run()
    {
        super.run();
        Path file = chooseFile(true, getTitle(), COMPOUND_FILTER, baseName() + ".txt");
        if (file == null) {
            setCancelled(true);
            return;
        }
        List<String> lines = new ArrayList<>(List.of("# " + getTitle() + " of " + context.getSession().getSpectrumName()));
        ClusterModel model = context.getSession().getClusterModel();
        CompoundLibrary library = CompoundLibrary.getInstance();
        for (ClusterId id : model.getCompounds()) {
            Compound compound = context.getSession().getClusterSet().getCompound(id);
            if (compound == null)
                continue;
            lines.addAll(CompoundLibrary.describe(export(profiled(library.find(id), compound)), library.getMolarMass(id)));
            Concentration c = model.getConcentration(id);
            if (exportsConcentrations() && !c.isUnset())
                lines.add("concentration " + c.value() + " " + c.isFitted());
        }
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
            report(getTitle() + ": " + file.getFileName());
        }
        catch (IOException e) {
            fail(getTitle(), "Cannot write " + file + ": " + e.getMessage());
        }
    }

    /** The definition with each cluster centred at the compound's profiled position. */
    private static CompoundDefinition profiled(CompoundDefinition d, Compound compound)
    {
        List<CompoundDefinition.Cluster> clusters = new ArrayList<>();
        for (int c = 0; c < d.getClusterCount(); c++) {
            CompoundDefinition.Cluster cluster = new CompoundDefinition.Cluster(compound.getClusterPosition(c), d.getWindow(c), d.isExcluded(c), d.isPhDependent(c));
            for (int p = 0; p < d.getPeakCount(c); p++)
                cluster.addPeak(d.getPeakOffset(c, p), d.getPeakHeight(c, p), d.getPeakWidth(c, p));
            clusters.add(cluster);
        }
        return new CompoundDefinition(d.getId().uuid(), d.getName(), d.isReference(), d.getFlags(), d.getValidPhRange(), clusters);
    }

    /** The definition written for a profiled one: here the compound itself. */
    protected CompoundDefinition export(CompoundDefinition profiled)
    {
        return profiled;
    }

    /** Whether the concentrations are written: a pack carries the profile. */
    protected boolean exportsConcentrations()
    {
        return true;
    }
}
