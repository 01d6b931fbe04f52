/*
 * Builds the license window's scene from the editor pane, a File and Edit menu bar and the status
 * bar, around one LicenseInfo document kept for the window's lifetime. Each menu command goes
 * through execute into the CommandHistory. The history is given changed as its callback, and
 * changed forwards a DocumentEvent to the registered LicenseObservers. A listener on the
 * document's save-needed events rewrites the title and tells observers of a save whenever the
 * document is clean. Hiding the window disposes the pane and the file setter and detaches that
 * listener.
 */
package bratenia.ccma.license;

import bratenia.ccma.application.prefs.action.ActionOptions;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.common.model.base.ObservableModel;
import bratenia.ccma.common.model.document.LicenseObserver;
import bratenia.ccma.common.model.document.events.DocumentEvent;
import bratenia.ccma.common.model.document.events.DocumentEventType;
import bratenia.ccma.core.app.action.CommandHistory;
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

import java.nio.file.Path;
import java.nio.file.Paths;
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
    /**
     * The stage's title as first set; documentStateChanged builds each new title from this, so the
     * file name and dirty mark are never appended twice.
     */
    private final String title;
    private final LicenseInfo info = new LicenseInfo();
    private final StatusBar statusBar = new StatusBar();
    private final ChooserContext chooserContext = new ChooserContext(Paths.get(System.getProperty("user.home")));
    /**
     * The history gets changed as its callback, which turns a command into a DocumentEvent for the
     * observers.
     */
    private final CommandHistory history = new CommandHistory(this::changed);
    /**
     * A copy-on-write list, so an observer may add or remove observers while being notified
     * without a ConcurrentModificationException.
     */
    private final List<LicenseObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so that dispose can remove the very instance that was registered.
     */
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
        // The pane is assigned before the menus are built, since each item's handler focuses it.
        stage.setScene(new Scene(new BorderPane(pane, createMenus(), null, statusBar, null)));
        // Runs dispose when the window is hidden, so a closed window no longer follows the
        // document.
        stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, e -> dispose());
        // No document event has fired yet, so this sets the first title; no observer is registered
        // at this point.
        documentStateChanged();
    }

    private MenuBar createMenus()
    {
        // New uses the create factory, while Open passes the option "new.license" as false.
        Menu file = new Menu(Messages.fileMenuText$, null,
            item(Messages.newMenuItemText$, "Shortcut+N", () -> execute(OpenLicenseFileAction.create(this))),
            item(Messages.openMenuItemText$, "Shortcut+O",
                () -> execute(new OpenLicenseFileAction(this, new ActionOptions(Map.of("new.license", false))))),
            item(Messages.saveMenuItemText$, "Shortcut+S", () -> execute(new SaveLicenseFileAction(this, false))),
            item(Messages.saveAsMenuItemText$, "Shortcut+Shift+S", () -> execute(new SaveLicenseFileAction(this, true))),
            item(Messages.exportMenuItemText$, null, () -> execute(new ExportLicensesTask(this))),
            item(Messages.closeMenuItemText$, "Shortcut+W", stage::close));
        // Index 4 is the Export item, the fifth argument above; reordering the items breaks this
        // lookup.
        MenuItem export = file.getItems().get(4);
        // Recomputed each time the menu opens: Export is disabled while the document is in an
        // operation.
        file.setOnShowing(e -> export.setDisable(info.isInOperation()));

        MenuItem undo = item(Messages.undoMenuItemText$, "Shortcut+Z", this::undo);
        MenuItem redo = item(Messages.redoMenuItemText$, "Shortcut+Y", this::redo);
        Menu edit = new Menu(Messages.editMenuText$, null, undo, redo);
        // Refreshed on showing: menuName(true) names the undo step and menuName(false) the redo
        // step, and null disables the item and restores its default text.
        edit.setOnShowing(e -> {
            String undoName = history.menuName(true), redoName = history.menuName(false);
            undo.setDisable(undoName == null);
            undo.setText(undoName == null ? Messages.undoMenuItemText$ : undoName);
            redo.setDisable(redoName == null);
            redo.setText(redoName == null ? Messages.redoMenuItemText$ : redoName);
        });
        return new MenuBar(file, edit);
    }

    /** The item first takes the focus from the field being edited, so that its typed value is committed as when it is left. */
    private MenuItem item(String text, String accelerator, Runnable action)
    {
        MenuItem item = new MenuItem(text);
        if (accelerator != null)
            item.setAccelerator(KeyCombination.keyCombination(accelerator));
        item.setOnAction(e -> {
            pane.requestFocus();
            action.run();
        });
        return item;
    }

    /** The window's title tells the document's file and whether it has unsaved changes. */
    private void documentStateChanged()
    {
        FileSelection.Selection selection = info.getDocumentSelection();
        String name = selection == null ? "" : " - " + selection.getPath().getFileName();
        // With title "T", file /x/a.lic and unsaved changes this gives "T - a.lic *"; with no file
        // and a clean document it gives "T".
        stage.setTitle(title + name + (info.isDirty() ? " *" : ""));
        // Observers hear onDocumentSaved on every call made while the document is clean, repeats
        // included.
        if (!info.isDirty())
            observers.forEach(LicenseObserver::onDocumentSaved);
    }

    @Override
    public void execute(Command command)
    {
        // Every menu command enters here, so it can be undone.
        history.execute(command);
    }

    private void changed(Command command)
    {
        DocumentEvent event = new DocumentEvent(command);
        // Each observer receives the same event instance.
        observers.forEach(o -> o.onDocumentChanged(event));
    }

    /** Undoes the last command run. */
    public void undo()
    {
        history.undo();
    }

    /** Redoes the last command undone. */
    public void redo()
    {
        history.redo();
    }

    @Override
    public void resetHistory()
    {
        // Called by the open task once another license is opened or made new.
        history.reset();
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
        // Only a user-chosen file's folder counts; toAbsolutePath gives a relative path a parent,
        // for example a.lic under /home/u gives /home/u.
        Path parent = selection != null && selection.isUserChosen() ? selection.getPath().toAbsolutePath().getParent() : null;
        // Without such a folder, the chooser context's directory is used, which starts at the
        // user's home.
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
        // After this the document no longer updates the hidden stage's title.
        info.removeListener(documentListener);
    }
}
