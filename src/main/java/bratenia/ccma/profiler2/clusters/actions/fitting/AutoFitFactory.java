package bratenia.ccma.profiler2.clusters.actions.fitting;

import bratenia.ccma.concentration.fitting.AutoSnapTask;
import bratenia.ccma.concentration.fitting.FitMapper;
import bratenia.ccma.concentration.fitting.FitSettings;
import bratenia.ccma.concentration.fitting.SnapUtils;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.Messages;
import bratenia.ccma.profiler2.analysis.LinearSystem;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Makes the automated fit of the selected compounds: their clusters are snapped to their best positions on the
 * spectrum less the other compounds, then their concentrations are fitted there. Undoable.
 */
public final class AutoFitFactory
{
    private AutoFitFactory()
    {
    }

    public static Command create(BatchContext context)
    {
        return new AutoFit(context, null, null);
    }

    /**
     * The automated fit of the compounds on the spectrum, in a copy of the profile: in each round their clusters are
     * snapped to their best positions on the spectrum less the other shown compounds, then their concentrations are
     * fitted there. The profile itself when none of them is a library compound; null when the fit fails.
     */
    public static ClusterModel fit(Spectrum spectrum, ClusterModel before, Set<ClusterId> selected, FitSettings settings, int rounds)
    {
        ClusterModel model = new ClusterModel(before);
        for (int round = 0; round < rounds; round++) {
            List<Compound> others = new ArrayList<>();
            Set<ClusterEntry> entries = new TreeSet<>();
            for (ClusterId id : model.getCompounds()) {
                Compound c = CompoundLibrary.getInstance().load(id);
                if (c == null)
                    continue;
                c.applySpectrum(spectrum);
                c.setClusterModel(model);
                for (int i = 0; selected.contains(id) && i < c.getClusterCount(); i++)
                    entries.add(new ClusterEntry(id, i));
                if (!selected.contains(id) && !model.getState(id).isHidden())
                    others.add(c);
            }
            if (entries.isEmpty())
                return before;
            LinearSystem rest = new LinearSystem(spectrum, true);
            rest.addCompounds(others);
            model.setPeakFits(SnapUtils.snapCompounds(new TreeSet<>(entries), spectrum, new AutoSnapTask.SnapParams(null, null, null, null, rest.values(), null, model)));
            Compound.Options options = new Compound.Options(null, null, null, null, rest.values(), null, model, spectrum);
            Map<ClusterId,Concentration> fitted = FitMapper.fit(selected, spectrum, model, options, settings);
            if (fitted.keySet().stream().anyMatch(id -> "ERROR".equals(id.getName())))
                return null;
            model.applyConcentrations(fitted);
        }
        return model;
    }

    /** The fit, run in the background; or, given the profiles, the swap from one to the other that undo and redo make. */
    private static final class AutoFit extends Task
    {
        private final BatchContext context;
        private ClusterModel before;
        private ClusterModel after;

        AutoFit(BatchContext context, ClusterModel before, ClusterModel after)
        {
            super(before != null, true);
            this.context = context;
            this.before = before;
            this.after = after;
            setUndoMenuName(Messages.undoAutoFitName$);
            setRedoMenuName(Messages.redoAutoFitName$);
        }

        @Override
        public void run()
        {
            super.run();
            ProfileSession session = context.getSession();
            if (after == null) {
                Set<ClusterId> selected = session.getSelectedClusterIds();
                before = session.getClusterModel();
                after = selected.isEmpty() ? null : fit(session, selected);
                if (after == null) {
                    setNoOp(true);
                    return;
                }
            }
            ClusterModel next = after;
            UiThread.runAndWait(() -> {
                session.setClusterModel(next);
                session.setModified(true);
            });
        }

        private ClusterModel fit(ProfileSession session, Set<ClusterId> selected)
        {
            Spectrum spectrum = session.getSpectrum();
            ClusterModel model = AutoFitFactory.fit(spectrum, before, selected, FitSettings.fromProfile(spectrum), 1);
            if (model == null)
                Alerts.show(context.getOwnerWindow(), Messages.autoFitFailedText$, Messages.autofitMenuName$, Alerts.ERROR, false);
            return model == before ? null : model;
        }

        @Override
        public Command inverse()
        {
            return new AutoFit(context, after, before);
        }
    }
}
