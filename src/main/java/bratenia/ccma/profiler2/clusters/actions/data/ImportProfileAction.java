package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.batchedit.steps.BatchEditModel;
import bratenia.ccma.batchedit.steps.ImportProfilePage;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundRecord;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Imports the profile of a profiled CNX file into the open spectrum through the import wizard: the chosen compounds'
 * cluster positions and, unless the fit is to be made again, their concentrations are put on the session's profile,
 * which keeps its other compounds unless the wizard wipes it first. Undoable.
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

    /** @param path the profiled CNX file the wizard starts with, or null to let the user choose it in the wizard */
    public static Command create(BatchContext context, Path path)
    {
        return new ImportProfileAction(context, path);
    }

    @Override
    public void run()
    {
        super.run();
        AtomicReference<Wizard> wizard = new AtomicReference<>();
        UiThread.runAndWait(() -> wizard.set(new ImportProfilePage(context, path)));
        BatchEditModel model = (BatchEditModel) wizard.get().show();
        if (model == null) {
            setCancelled(true);
            return;
        }
        ClusterModel source = model.getIdealTransformsMp();
        Set<?> chosen = model.getCompounds();
        List<ClusterId> ids = source.getCompounds().stream().filter(id -> model.isAllProfiled() || chosen.contains(CompoundRecord.idOf(id))).toList();
        apply(merge(context.getSession().getClusterModel(), source, ids, model.isWipeProfileBeforeImporting(), !model.isAutoFitIgnoreFit()));
        report(ids.size() + " profiled compounds imported from " + model.getSourcePath().getFileName());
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
