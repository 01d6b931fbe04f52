/*
 * Builds the Processor's window around a given stage. It holds a display with its context menu and
 * an overlay lines layer, a Baseline tab, File, Edit and Batch menus, and a status bar, all in a
 * 1000 by 700 scene. Every command passed to execute goes to one CommandHistory, whose change
 * callback relabels and enables the Undo and Redo items. open loads a spectrum into the session,
 * resets that history and swaps the Baseline tab's panel for one made by a fresh ProcessorModel,
 * so the panel works on the spectrum just opened. The session's LOCKED events are mirrored into
 * the shell's locked property on the UI thread.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.document.options.OpenOptions;
import bratenia.ccma.baseline.ui.ProcessorModel;
import bratenia.ccma.batch.baseline.wizard.BatchProcessTask;
import bratenia.ccma.core.app.action.CommandHistory;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.display.plot.SpectrumChart;
import bratenia.ccma.core.display.processor.ProcessorBase;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.util.PeakOptions;
import bratenia.ccma.overlay.OverlayController;
import bratenia.ccma.overlay.OverlayLinesLayer;
import bratenia.ccma.processor.contextmenu.ProcessorContextMenu;
import bratenia.ccma.processor.panel.ProcessorPanel;
import bratenia.ccma.processor.session.ProcessorSession;
import bratenia.ccma.processor.state.keys.ProcessorProperty;
import bratenia.ccma.processor.view.actions.file.OpenFileAction;
import bratenia.utils.command.Command;
import bratenia.utils.fx.UiThread;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * The Processor's window: the spectrum's display with its layers and context menu, the processing tabs (Baseline),
 * the File and Edit menus, the undo history of its commands and a status line.
 */
public final class ProcessorWindow extends ProcessorContext
{
    private final ProcessorShell stage;
    private final String title;
    private final ProcessorSession session = new ProcessorSession();
    private final OverlayController controller = new OverlayController(false, "Processor")
    {
    };
    private final StatusBar statusBar = new StatusBar();
    private final PeakOptions options = new PeakOptions();
    private final MenuItem undoItem = new MenuItem("Undo");
    private final MenuItem redoItem = new MenuItem("Redo");
    /**
     * The callback reaches updateHistoryItems on each change; undoItem and redoItem are declared
     * above, so they are set before this field.
     */
    private final CommandHistory history = new CommandHistory(command -> updateHistoryItems());
    /**
     * Placeholder content until open puts a baseline panel in the tab.
     */
    private final Tab baselineTab = new Tab("Baseline", new Label("Open a spectrum to correct its baseline."));
    private final ProcessorContextMenu display;
    private final OverlayLinesLayer linesLayer;
    /**
     * Null until the first open; replaced on each open.
     */
    private ProcessorModel model;

    public ProcessorWindow(ProcessorShell stage)
    {
        this.stage = stage;
        // The stage's first title is kept so that open appends the file name to it each time,
        // rather than to the previous name.
        this.title = stage.getTitle();
        // The display is created and built before getChart is used below, since getChart reads the
        // chart from it.
        display = new ProcessorContextMenu(this);
        display.build();
        linesLayer = new OverlayLinesLayer(this);
        getChart().addLayer(linesLayer);
        // Lock changes can fire on any thread, so the locked property is set on the UI thread from
        // the session's current lock state.
        session.addListener(key -> UiThread.run(() -> stage.state().lockedProperty().set(session.isLocked())), ProcessorProperty.LOCKED);
        MenuItem openItem = new MenuItem("Open...");
        openItem.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
        // Empty options carry no file, so the action asks the user for one.
        openItem.setOnAction(e -> execute(new OpenFileAction(this, new OpenOptions(Map.of()))));
        undoItem.setAccelerator(KeyCombination.keyCombination("Shortcut+Z"));
        undoItem.setOnAction(e -> undo());
        redoItem.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+Z"));
        redoItem.setOnAction(e -> redo());
        // Labels and disables the items from the history as it stands before any command.
        updateHistoryItems();
        MenuItem batchItem = new MenuItem(Messages.batchProcessWizMenuItem$);
        batchItem.setOnAction(e -> execute(new BatchProcessTask(this)));
        MenuBar menus = new MenuBar(new Menu("File", null, openItem), new Menu("Edit", null, undoItem, redoItem), new Menu("Batch", null, batchItem));
        baselineTab.setClosable(false);
        BorderPane center = new BorderPane(display, null, null, new TabPane(baselineTab), null);
        BorderPane root = new BorderPane(center, menus, null, statusBar, null);
        stage.setScene(new Scene(root, 1000, 700));
    }

    /** Shows the spectrum under the name, with its effects applied; the undo history starts again. */
    @Override
    public void open(Spectrum spectrum, String name)
    {
        // Loads the spectrum with its effects applied before the session, controller and chart see
        // it.
        spectrum.load(true, true);
        session.setSpectrum(spectrum, name);
        controller.setReference(spectrum);
        // Commands of the previous spectrum must not be undone on this one, so the history starts
        // empty and the items are relabelled.
        history.reset();
        updateHistoryItems();
        // The old panel is detached before its tab gets a panel of a new model bound to this
        // spectrum.
        if (baselineTab.getContent() instanceof ProcessorPanel)
            ((ProcessorPanel) baselineTab.getContent()).detach();
        model = new ProcessorModel(this);
        baselineTab.setContent(model.createBaselinePanel());
        baselineTab.getTabPane().requestLayout(); // its content region is unmanaged: the tab pane is not told of the new size
        stage.setTitle(title + " - " + name);
        getChart().refresh(false);
        stage.toFront();
    }

    /** The spectrum shown, or null. */
    public Spectrum getSpectrum()
    {
        return session.getSpectrum();
    }

    /** The baseline model of the spectrum open, or null. */
    public ProcessorModel getBaselineModel()
    {
        return model;
    }

    /** The display: the chart with its layers and context menu. */
    public ProcessorBase getDisplay()
    {
        return display;
    }

    @Override
    public void execute(Command command)
    {
        history.execute(command);
    }

    public void undo()
    {
        history.undo();
    }

    public void redo()
    {
        history.redo();
    }

    private void updateHistoryItems()
    {
        // menuName(true) gives the undo label and menuName(false) the redo label; null means there
        // is nothing to undo or redo, which keeps the default text and disables the item.
        String undo = history.menuName(true), redo = history.menuName(false);
        undoItem.setText(undo == null ? "Undo" : undo);
        undoItem.setDisable(undo == null);
        redoItem.setText(redo == null ? "Redo" : redo);
        redoItem.setDisable(redo == null);
    }

    @Override
    public ProcessorSession getSession()
    {
        return session;
    }

    @Override
    public SpectrumChart getChart()
    {
        return display.getChart();
    }

    @Override
    public OverlayController getController()
    {
        return controller;
    }

    @Override
    public OverlayLinesLayer getLinesLayer()
    {
        return linesLayer;
    }

    @Override
    public SpectrumChart getPlot()
    {
        // Unlike getChart, returns null while display is not yet assigned, as during construction.
        return display == null ? null : display.getChart();
    }

    @Override
    public Window getWindow()
    {
        return stage;
    }

    @Override
    public PeakOptions options()
    {
        return options;
    }

    @Override
    public StatusBar status()
    {
        return statusBar;
    }

    @Override
    public Node focusTarget()
    {
        return getChart();
    }

    @Override
    public ProcessorShell shell()
    {
        return stage;
    }
}
