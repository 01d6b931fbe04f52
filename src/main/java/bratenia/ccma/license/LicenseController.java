package bratenia.ccma.license;

import bratenia.ccma.application.prefs.action.ActionOptions;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.common.model.document.LicenseObserver;
import bratenia.ccma.common.model.document.events.DocumentEvent;
import bratenia.ccma.common.model.document.events.DocumentEventType;
import bratenia.ccma.core.app.action.FileSelection;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.ccma.license.action.DefaultLicenseFileSetter;
import bratenia.ccma.license.action.dialog.OpenLicenseFileAction;
import bratenia.ccma.license.action.dialog.SaveLicenseFileAction;
import bratenia.ccma.license.action.undo.ExportLicensesTask;
import bratenia.ccma.license.ui.LicensePane;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The License Manager window: one license document, edited in a {@link LicensePane}, with its commands' undo history.
 */
public final class LicenseController implements LicenseConfig
{
    private final Stage stage;
    private final String title;
    private final LicenseInfo info = new LicenseInfo();
    private final StatusBar statusBar = new StatusBar();
    private final ChooserContext chooserContext = new ChooserContext(Paths.get(System.getProperty("user.home")));
    private final Deque<Command> undoHistory = new ArrayDeque<>();
    private final Deque<Command> redoHistory = new ArrayDeque<>();
    private final List<LicenseObserver> observers = new CopyOnWriteArrayList<>();
    private final ChangeListener2 documentListener = key -> documentStateChanged();
    private final DefaultLicenseFileSetter fileSetter;
    private final LicensePane pane;

    /** Fills the window with the editor of a new license. */
    public LicenseController(Stage stage)
    {
        this.stage = stage;
        this.title = stage.getTitle();
        info.addListener(documentListener, DocumentEventType.DOCUMENT_SAVE_NEEDED, FileSelection.Source.DOCUMENT_FILE);
        fileSetter = new DefaultLicenseFileSetter(this);
        pane = new LicensePane(this);
        stage.setScene(new Scene(new BorderPane(pane, createMenus(), null, statusBar, null)));
        stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, e -> dispose());
        documentStateChanged();
    }

    private MenuBar createMenus()
    {
        Menu file = new Menu(Messages.fileMenuText$, null,
            item(Messages.newMenuItemText$, "Shortcut+N", () -> execute(OpenLicenseFileAction.create(this))),
            item(Messages.openMenuItemText$, "Shortcut+O",
                () -> execute(new OpenLicenseFileAction(this, new ActionOptions(Map.of("new.license", false))))),
            item(Messages.saveMenuItemText$, "Shortcut+S", () -> execute(new SaveLicenseFileAction(this, false))),
            item(Messages.saveAsMenuItemText$, "Shortcut+Shift+S", () -> execute(new SaveLicenseFileAction(this, true))),
            item(Messages.exportMenuItemText$, null, () -> execute(new ExportLicensesTask(this))),
            item(Messages.closeMenuItemText$, "Shortcut+W", stage::close));
        MenuItem export = file.getItems().get(4);
        file.setOnShowing(e -> export.setDisable(info.isInOperation()));

        MenuItem undo = item(Messages.undoMenuItemText$, "Shortcut+Z", this::undo);
        MenuItem redo = item(Messages.redoMenuItemText$, "Shortcut+Y", this::redo);
        Menu edit = new Menu(Messages.editMenuText$, null, undo, redo);
        edit.setOnShowing(e -> {
            undo.setDisable(undoHistory.isEmpty());
            undo.setText(undoHistory.isEmpty() ? Messages.undoMenuItemText$ : menuName(undoHistory.peek(), true));
            redo.setDisable(redoHistory.isEmpty());
            redo.setText(redoHistory.isEmpty() ? Messages.redoMenuItemText$ : menuName(redoHistory.peek(), false));
        });
        return new MenuBar(file, edit);
    }

    private static MenuItem item(String text, String accelerator, Runnable action)
    {
        MenuItem item = new MenuItem(text);
        if (accelerator != null)
            item.setAccelerator(KeyCombination.keyCombination(accelerator));
        item.setOnAction(e -> action.run());
        return item;
    }

    private static String menuName(Command command, boolean undo)
    {
        String name = command instanceof Task ? (undo ? ((Task) command).getUndoMenuName() : ((Task) command).getRedoMenuName()) : null;
        return name != null ? name : undo ? Messages.undoMenuItemText$ : Messages.redoMenuItemText$;
    }

    /** The window's title tells the document's file and whether it has unsaved changes. */
    private void documentStateChanged()
    {
        FileSelection.Selection selection = info.getDocumentSelection();
        String name = selection == null ? "" : " - " + selection.getPath().getFileName();
        stage.setTitle(title + name + (info.isDirty() ? " *" : ""));
        if (!info.isDirty())
            observers.forEach(LicenseObserver::onDocumentSaved);
    }

    /**
     * Runs the command: a background task on a thread of its own, anything else on the FX thread. A run of an undoable
     * task that changed something goes on the undo history and clears the redo history.
     */
    @Override
    public void execute(Command command)
    {
        if (command instanceof Task && !((Task) command).isOnUiThread()) {
            Thread worker = new Thread(() -> {
                try {
                    command.run();
                }
                catch (RuntimeException e) {
                    Log.error("command failed", e);
                }
                UiThread.run(() -> ran(command));
            }, command.getClass().getSimpleName());
            worker.setDaemon(true);
            worker.start();
        }
        else
            UiThread.run(() -> {
                command.run();
                ran(command);
            });
    }

    private void ran(Command command)
    {
        if (command instanceof Task && ((Task) command).isUndoable() && !((Task) command).isNoOp() && !((Task) command).isCancelled()) {
            undoHistory.push(command);
            redoHistory.clear();
        }
        changed(command);
    }

    private void changed(Command command)
    {
        DocumentEvent event = new DocumentEvent(command);
        observers.forEach(o -> o.onDocumentChanged(event));
    }

    /** Undoes the last command run: runs its inverse, which then can be redone. */
    public void undo()
    {
        Command done = undoHistory.poll();
        if (done != null) {
            Command inverse = done.inverse();
            inverse.run();
            redoHistory.push(inverse);
            changed(inverse);
        }
    }

    /** Redoes the last command undone. */
    public void redo()
    {
        Command undone = redoHistory.poll();
        if (undone != null) {
            Command inverse = undone.inverse();
            inverse.run();
            undoHistory.push(inverse);
            changed(inverse);
        }
    }

    @Override
    public void resetHistory()
    {
        undoHistory.clear();
        redoHistory.clear();
    }

    public void addObserver(LicenseObserver observer)
    {
        observers.add(observer);
    }

    public void removeObserver(LicenseObserver observer)
    {
        observers.remove(observer);
    }

    @Override
    public LicenseInfo getLicenseInfo()
    {
        return info;
    }

    @Override
    public ObservableModel getDocument()
    {
        return info;
    }

    @Override
    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    /** The folder of the document's file, or the user's home folder. */
    @Override
    public Path getInitialDirectory()
    {
        FileSelection.Selection selection = info.getDocumentSelection();
        Path parent = selection != null && selection.isUserChosen() ? selection.getPath().toAbsolutePath().getParent() : null;
        return parent != null ? parent : chooserContext.getDirectory();
    }

    @Override
    public Window getOwnerWindow()
    {
        return stage;
    }

    @Override
    public ChooserContext getChooserContext()
    {
        return chooserContext;
    }

    private void dispose()
    {
        pane.dispose();
        fileSetter.dispose();
        info.removeListener(documentListener);
    }
}
