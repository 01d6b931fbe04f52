package bratenia.ccma.profiler2;

import bratenia.ccma.common.core.app.Context;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.profiler2.analysis.SpectrumFit;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.utils.command.Command;

import java.util.Set;

import javafx.scene.Node;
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

    /** The fit of the profile to the spectrum. */
    default SpectrumFit spectrumFit()
    {
        return new SpectrumFit(getSession());
    }

    /** The window's frame, whose content a task locks while it works. */
    default Frame frame()
    {
        return new Frame(getOwnerWindow());
    }

    /** The compounds of the last search: by default all profiled compounds. */
    default SearchRegion getSearchRegion()
    {
        return () -> getSession().getClusterModel().getCompounds();
    }

    /** The compounds a search found. */
    interface SearchRegion
    {
        Set<ClusterId> getCompoundIds();
    }

    /** A window's frame: its content pane. */
    final class Frame
    {
        public final ContentPane contentPane;

        public Frame(Window window)
        {
            contentPane = new ContentPane(window);
        }
    }

    /** The content of a window. */
    final class ContentPane
    {
        private final Window window;

        ContentPane(Window window)
        {
            this.window = window;
        }

        /** The window's root node, or null. */
        public Node node()
        {
            return window == null || window.getScene() == null ? null : window.getScene().getRoot();
        }
    }
}
