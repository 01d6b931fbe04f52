package bratenia.ccma.profiler2;

import bratenia.ccma.common.core.app.Context;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.command.Command;

import javafx.stage.Window;

/**
 * The Profiler's document window: its session, compound table and the commands run on them.
 */
public interface BatchContext extends Context
{
    /** Runs the command; an undoable one goes on the window's undo history. */
    void execute(Command command);

    ProfileSession getSession();

    CompoundTableView getCompoundTable();

    /** The view of the compounds, with its query. */
    CompoundTableView getCompoundView();

    /** Runs the work later on the FX thread. */
    void runLater(Runnable work);

    Window getOwnerWindow();

    /** What the window's file choosers share. */
    ChooserContext getChooserSettings();

    StatusBar getStatusBar();

    /** The open project: this window, with its active compound and cluster. */
    default BatchContext getProject()
    {
        return this;
    }

    /** The library compound of the one selected compound, or null. */
    default Compound getCompound()
    {
        ClusterId id = getSession().getActiveClusterId();
        return id == null ? null : CompoundLibrary.getInstance().load(id);
    }

    /** The first cluster of the selected compounds, or null. */
    default ClusterEntry getCluster()
    {
        return getSession().getSelectedClusterEntries().stream().findFirst().orElse(null);
    }
}
