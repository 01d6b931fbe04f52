package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.spreadsheet.SpreadsheetWriter;
import bratenia.utils.task.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * A Profiler action on files: it asks the user for its file, reports the outcome, and where it puts a new profile on
 * the session it can be undone.
 */
public abstract class DataAction extends Task
{
    /** Compound files in the library's format. */
    public static final ExtensionFilter COMPOUND_FILTER = new ExtensionFilter("Compound files (*.txt)", "*.txt");

    protected final BatchContext context;
    private ClusterModel before;
    private ClusterModel after;
    private boolean applied;

    /** @param undoable whether the action changes the profile (through {@link #apply}) and can be undone */
    protected DataAction(BatchContext context, boolean onUiThread, boolean undoable)
    {
        super(onUiThread, undoable);
        this.context = context;
    }

    /**
     * Asks the user for the file to read or write; callable from any thread.
     * @param name the file name proposed, or null
     * @return the file, or null when the user cancels
     */
    protected Path chooseFile(boolean save, String title, ExtensionFilter filter, String name)
    {
        FileChooserSpec spec = new FileChooserSpec(context.getChooserSettings());
        spec.setTitle(title);
        spec.getFilters().add(filter);
        spec.setSelectedFilter(filter);
        if (name != null)
            spec.setInitialFile(Path.of(name.replaceAll("[\\\\/:*?\"<>|]", "_")));
        AtomicReference<Path> chosen = new AtomicReference<>();
        UiThread.runAndWait(() -> chosen.set(save ? spec.showSave(context.getOwnerWindow()) : spec.showOpen(context.getOwnerWindow())));
        return chosen.get();
    }

    /** The name of the open spectrum without its extension, to propose file names from. */
    protected String baseName()
    {
        return String.valueOf(context.getSession().getSpectrumName()).replaceFirst("\\.[^.]*$", "");
    }

    /** Tells the user of a failure and marks the run cancelled. */
    protected void fail(String title, String message)
    {
        Log.log(title + ": " + message);
        Alerts.show(context.getOwnerWindow(), message, title, Alerts.ERROR, false);
        setCancelled(true);
    }

    /** Shows the outcome in the window's status bar. */
    protected void report(String message)
    {
        UiThread.run(() -> context.getStatusBar().showMessage(message));
    }

    /** Writes the rows to the spreadsheet file, whose extension names the format, and reports it. */
    protected void writeRows(Path file, List<String[]> rows, String title)
    {
        try (OutputStream out = Files.newOutputStream(file)) {
            SpreadsheetWriter writer = new SpreadsheetWriter(out, file);
            rows.forEach(writer::writeRow);
            writer.close();
            report(title + ": " + file.getFileName());
        }
        catch (IOException e) {
            fail(title, "Cannot write " + file + ": " + e.getMessage());
        }
    }

    /** Puts the profile on the session (on the FX thread) and keeps the one it replaces for the undo. */
    protected void apply(ClusterModel profile)
    {
        ProfileSession session = context.getSession();
        UiThread.runAndWait(() -> {
            before = session.getClusterModel();
            after = profile;
            applied = true;
            session.setClusterModel(profile);
            session.setModified(true);
        });
    }

    /** The command that puts back the profile replaced by the last run, or null. */
    @Override
    public Command inverse()
    {
        return !applied ? null : new Swap(context, before, getRedoMenuName(), getUndoMenuName());
    }

    /** Puts back a profile: the undo of a data action, and its redo. */
    private static final class Swap extends DataAction
    {
        private final ClusterModel target;

        Swap(BatchContext context, ClusterModel target, String undoName, String redoName)
        {
            super(context, true, true);
            this.target = target;
            setUndoMenuName(undoName);
            setRedoMenuName(redoName);
        }

        @Override
        public void run()
        {
            super.run();
            apply(target);
        }
    }
}
