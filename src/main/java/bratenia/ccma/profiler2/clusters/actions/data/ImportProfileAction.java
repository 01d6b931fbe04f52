package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.command.Command;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Imports the profile of a profiled CNX file into the open spectrum: the compounds' cluster positions and
 * concentrations are put on the session's profile, which keeps its other compounds. Undoable.
 */
public class ImportProfileAction extends DataAction
{
    /** The message of a source without a profile. */
    public static final String NO_PROFILE_MSG = "The selected source contains no profiled compounds";

    private final Path path;

    protected ImportProfileAction(BatchContext context, Path path)
    {
        super(context, false, true);
        this.path = path;
        setUndoMenuName("Undo Import Profile");
        setRedoMenuName("Redo Import Profile");
    }

    /** @param path the profiled CNX file, or null to ask the user */
    public static Command create(BatchContext context, Path path)
    {
        return new ImportProfileAction(context, path);
    }

    @Override
    public void run()
    {
        super.run();
        Path file = path != null ? path : chooseFile(false, "Select a CNX file to import a Profile from:", FileChooserSpec.CNX_FILTER, null);
        if (file == null) {
            setCancelled(true);
            return;
        }
        ReadResult result = CnxReader.check(file);
        if (result != ReadResult.SUCCESS) {
            fail("Import Profile", result.getMessage());
            return;
        }
        CnxContents contents = CnxReader.read(file);
        ClusterModel source = contents.getClusterModel();
        if (source == null || source.profiledCount() == 0) {
            fail("Import Profile", NO_PROFILE_MSG);
            return;
        }
        apply(merge(context.getSession().getClusterModel(), source, source.getCompounds(), false, true));
        report(source.profiledCount() + " profiled compounds imported from " + file.getFileName());
    }

    /**
     * The profile with the compounds' profile taken from the source: their cluster positions and, unless the fit is to
     * be made again, their concentrations.
     * @param current the profile the compounds are put on, or null
     * @param overwrite whether the current profile is dropped first
     * @param concentrations whether the concentrations are taken too
     */
    public static ClusterModel merge(ClusterModel current, ClusterModel source, Collection<ClusterId> ids, boolean overwrite, boolean concentrations)
    {
        ClusterModel merged = current == null || overwrite ? new ClusterModel() : new ClusterModel(current);
        for (ClusterId id : ids) {
            if (!source.isProfiled(id))
                continue;
            if (concentrations)
                merged.setConcentration(id, source.getConcentration(id));
            else
                merged.addTarget(id);
            merged.setPeakFits(source.getPeakFits(id));
        }
        return merged;
    }
}
