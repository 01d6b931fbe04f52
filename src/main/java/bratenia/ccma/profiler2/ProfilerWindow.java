/*
 * Builds the Profiler's JavaFX window around one ProfileSession, which the table, the plot and the
 * cluster listeners all share: a search field, the compound table and a cluster navigator on the
 * left, and the spectrum plot with its corner label and overlay legend on the right. The menus and
 * tool bar are built from the LegendItem fields of ProfilerActions, so the actions must exist
 * before createMenus and createToolBar run. Commands go through execute into one CommandHistory,
 * and each history callback refreshes the title. A listener on the session's cluster set resets
 * that history when the session's spectrum changes, points the overlays at the current spectrum
 * and refreshes the title and navigator. Hiding the window disposes the parts that hold listeners.
 */
package bratenia.ccma.profiler2;

import bratenia.ccma.application.SketchBook;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.gui.files.ChooserContext;
import bratenia.ccma.common.ui.data.Dataset;
import bratenia.ccma.core.app.action.CommandHistory;
import bratenia.ccma.core.app.status.StatusBar;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.h.dialogs.ProfilerWelcomeDialog;
import bratenia.ccma.legend.lines.LineLegendWidget;
import bratenia.ccma.legend.ui.LegendEntry;
import bratenia.ccma.ph.edit.ArrowKeyHandler;
import bratenia.ccma.overlay.AddOverlayCommand;
import bratenia.ccma.overlay.OverlayController;
import bratenia.ccma.overlay.OverlayHost;
import bratenia.ccma.overlay.OverlayLegendController;
import bratenia.ccma.overlay.OverlayLinesLayer;
import bratenia.ccma.overlay.OverlayStateUpdater;
import bratenia.ccma.overlay.RescaleOverlayCommand;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.ProfilerSettingsDialog;
import bratenia.ccma.profiler2.clusters.ProfilerListener;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.profiler2.table.CompoundTableView;
import bratenia.ccma.ui.legend.widget.ContextWidget;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.Range;
import bratenia.utils.command.Command;
import bratenia.utils.FeatureFlags;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Profiler's window: the compound table beside the spectrum plot, with the menus and tool bar of
 * {@link ProfilerActions}. Its commands run through one undo history. Overlay spectra are drawn over the plot and listed
 * in the legend beside it.
 */
public final class ProfilerWindow extends OverlayHost implements BatchContext, Project
{
    private final Stage stage;
    /**
     * The stage's title at construction is kept as the base that updateTitle appends to, so the
     * stage must have its title before this window is built.
     */
    private final String title;
    private final ProfileSession session = new ProfileSession();
    private final CompoundTableView table = new CompoundTableView(session);
    private final SpectrumPlot plot = new SpectrumPlot(session);
    private final StatusBar statusBar = new StatusBar();
    /**
     * File choosers start in the user's home directory.
     */
    private final ChooserContext chooserContext = new ChooserContext(Paths.get(System.getProperty("user.home")));
    /**
     * The history's callback ignores its argument and only refreshes the title, so the modified
     * mark follows each change the history reports.
     */
    private final CommandHistory history = new CommandHistory(c -> updateTitle());
    private final ProfilerActions actions;
    private final ListView<String> navigator = new ListView<>();
    /**
     * The spectrum seen at the last clustersChanged, compared by identity to notice that the
     * session moved to another spectrum.
     */
    private Spectrum shown;
    /**
     * An empty anonymous subclass; its colour key is the same preference that SpectrumPlot falls
     * back to for overlay lines.
     */
    private final OverlayController overlays = new OverlayController(true, "profiler.color.overlaylines") { };
    private final OverlayLinesLayer overlayLines = new OverlayLinesLayer(this);
    private final OverlayStateUpdater overlayUpdater = new OverlayStateUpdater(this);
    private final OverlayLegendController legend = new OverlayLegendController(this);
    /** The plot's corner item: the overlay last clicked in the legend, by name in its colour; a double click on its name opens its file. */
    private final LineLegendWidget cornerItem = new LineLegendWidget(this, true)
    {
        {
            Label name = new Label();
            name.textFillProperty().bind(colorProperty());
            // The label shows the selected line's name only while the line model still contains
            // it, else an empty string; the binding depends on the selected line and the colour,
            // so it recomputes when either changes.
            name.textProperty().bind(Bindings.createStringBinding(() -> getContext().getLineModel().containsLine(getSelectedLine())
                ? getContext().getLineModel().getName(getSelectedLine()) : "", selectedLineProperty(), colorProperty()));
            getChildren().add(name);
        }
    };

    /** Fills the window and, unless the user turned it off, shows the welcome dialog. */
    public ProfilerWindow(Stage stage)
    {
        super(new SketchBook(ContextWidget.Module.PROFILER));
        this.stage = stage;
        this.title = stage.getTitle();
        actions = new ProfilerActions(this);
        // Visibility and managed are both bound, so a hidden navigator also gives up its space in
        // the VBox.
        navigator.visibleProperty().bind(session.navigatorShownProperty());
        navigator.managedProperty().bind(session.navigatorShownProperty());
        navigator.setPrefHeight(150);
        // The index is -1 when the selection is cleared, for example when updateNavigator empties
        // the list; showCluster ignores negative indexes.
        navigator.getSelectionModel().selectedIndexProperty().addListener((o, was, now) -> showCluster(now.intValue()));
        VBox.setVgrow(table, Priority.ALWAYS);
        TextField query = new TextField();
        query.setPromptText("Search, e.g. @ 3.1 3.3");
        // A blank query clears the table's dataset with null; any other text becomes a new
        // Dataset.
        query.setOnAction(e -> table.setDataset(query.getText().isBlank() ? null : new Dataset(query.getText())));
        // Keeps the field in step with a dataset set from elsewhere; a null dataset empties the
        // field.
        table.datasetProperty().addListener((o, was, now) -> query.setText(now == null ? "" : now.getText()));
        // Registers the overlay layer so each plot redraw draws its lines.
        plot.addLayer(overlayLines);
        legend.addCategory(OverlayController.OVERLAY_KEY);
        plot.setMinWidth(Spacing.scale(34));
        // The legend pane shows only while the overlay category's entry is visible, and takes no
        // space when hidden.
        legend.getPane().visibleProperty().bind(legend.getEntry(OverlayController.OVERLAY_KEY).visibleProperty());
        legend.getPane().managedProperty().bind(legend.getPane().visibleProperty());
        // Centre is a split pane: query, table and navigator on the left; the plot with the corner
        // label stacked over it, and the legend at its right, on the right. Menus and tool bar go
        // on top, the status bar at the bottom.
        BorderPane root = new BorderPane(new SplitPane(new VBox(query, table, navigator), new BorderPane(new StackPane(plot, cornerItem), null, legend.getPane(), null, null)),
            new VBox(createMenus(), createToolBar()), null, statusBar, null);
        stage.setScene(new Scene(root, 1100, 700));
        legend.getPane().addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            // Walks from the clicked node up through its parents without stopping, so when
            // LegendEntry nodes are nested the outermost one found sets the corner's line.
            for (Node n = (Node) e.getTarget(); n != null; n = n.getParent())
                if (n instanceof LegendEntry)
                    cornerItem.setSelectedLine(((LegendEntry) n).getSubject());
        });
        session.getClusterSet().addListener(new ProfilerListener()
        {
            @Override
            public void clustersChanged()
            {
                // Only a different spectrum object resets the undo history; other cluster changes
                // keep it.
                if (session.getSpectrum() != shown) {
                    shown = session.getSpectrum();
                    history.reset();
                }
                // The overlays get the current spectrum as their reference on every clusters
                // change, even when it is the same one.
                overlays.setReference(session.getSpectrum());
                updateTitle();
                updateNavigator();
            }

            @Override
            public void selectionChanged()
            {
                // A selection change only rebuilds the navigator's list.
                updateNavigator();
            }
        });
        // Disposal removes the listeners these parts registered; SpectrumPlot.dispose, for one,
        // leaves the session's cluster set and the preferences.
        stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, e -> {
            actions.dispose();
            plot.dispose();
            legend.dispose();
            cornerItem.dispose();
            overlayUpdater.dispose();
            overlayLines.dispose();
        });
        // One handler, given this window and Shift+A, is installed on both the table and the plot.
        ArrowKeyHandler keys = new ArrowKeyHandler(this, new KeyCodeCombination(KeyCode.A, KeyCombination.SHIFT_DOWN));
        keys.install(table);
        keys.install(plot);
        // Sets the actions' initial enabled states before the window is shown.
        actions.updateActions();
        ProfilerWelcomeDialog welcome = new ProfilerWelcomeDialog(this);
        // The welcome dialog is queued on the JavaFX thread, so it opens only after this
        // constructor has finished and the scene is in place.
        if (welcome.isShownAtStart())
            runLater(() -> welcome.show(stage));
        // Computes the plot's lines once; until update runs, its sum line is null and redraw
        // paints only the white background.
        plot.update();
    }

    private MenuBar createMenus()
    {
        ProfilerActions a = actions;
        // Undo and redo are plain menu items here rather than action items, so their labels and
        // enabled state are set in the Edit menu's showing handler.
        MenuItem undo = new MenuItem("Undo"), redo = new MenuItem("Redo");
        undo.setAccelerator(KeyCombination.keyCombination("Shortcut+Z"));
        redo.setAccelerator(KeyCombination.keyCombination("Shortcut+Y"));
        undo.setOnAction(e -> history.undo());
        redo.setOnAction(e -> history.redo());
        MenuItem addOverlay = new MenuItem("Add Overlay…"), rescaleOverlays = new MenuItem("Rescale Overlays…");
        addOverlay.setOnAction(e -> addOverlays());
        rescaleOverlays.setOnAction(e -> execute(new RescaleOverlayCommand(this)));
        // Rescaling is disabled while the overlay legend entry is hidden, the same condition that
        // hides the legend pane.
        rescaleOverlays.disableProperty().bind(legend.getEntry(OverlayController.OVERLAY_KEY).visibleProperty().not());
        MenuItem settings = new MenuItem("Settings…");
        settings.setOnAction(e -> new ProfilerSettingsDialog(stage, this).showAndWait());
        // Each null becomes a separator in menu().
        Menu edit = menu("Edit", undo, redo, null, a.selectAllAction, a.rememberSelectionAction, a.restoreSelectionAction, a.filterCompoundAction, null, settings);
        // The history is queried each time the menu opens: menuName(true) for undo and
        // menuName(false) for redo; a null name disables the item and restores its plain label.
        edit.setOnShowing(e -> {
            undo.setDisable(history.menuName(true) == null);
            undo.setText(undo.isDisable() ? "Undo" : history.menuName(true));
            redo.setDisable(history.menuName(false) == null);
            redo.setText(redo.isDisable() ? "Redo" : history.menuName(false));
        });
        // The colour chooser item is always in the Compound menu but only visible with the
        // experimental flag on.
        MenuItem chooseColor = menuItem(a.chooseColorAction);
        chooseColor.setVisible(FeatureFlags.isExperimental());
        // A Menu is a MenuItem, so the Export menu nested inside File passes through menu()
        // unchanged.
        MenuBar bar = new MenuBar(
            menu("File", a.openAction, a.saveAction, a.saveAsAction, a.closeAction, null, a.importProfileAction, a.importMetaProfileAction,
                menu("Export", a.exportProfiledPackAction, a.exportProfiledCompoundsAction, a.exportCompoundTableAction, a.exportConcentrationsAction,
                    a.exportDiscoverMAction), null, a.sendToProcessorAction, null, a.exitAction),
            edit,
            menu("View", a.mmolPerLitreAction, a.micromolPerLitreAction, a.mgPerDlitreAction, null, a.clusterNavigatorAction, a.enforceXformWindowsAction,
                a.changeColumnsAction),
            menu("Compound", a.addStarAction, a.unstarAction, a.addPinAction, a.unpinAction, null, a.assignColorAction,
                chooseColor, a.clearCustomColorAction, null, a.scaleConcentrationAction,
                a.adjustConcMaximumAction, a.clearConcentrationsAction, a.clearTransformsAction, a.clearFitAction, a.resetCompoundAction),
            menu("Fit", a.fitConcentrationsAction, a.fitConcentrationsQuickAction, a.autofitAction, a.snapOnSumLineAction, a.snapOnSubtractionLineAction,
                a.calibratePhAction, null, a.regenerateSumLineAction, a.calculateMatchFactorsAction, a.calculateConcConfIntervalAction),
            menu("Search", a.sumLineSettingsAction, a.groupedDisplayAction, a.referenceSearchAction, a.referenceMatchAction),
            menu("Batch", a.batchEditAction, a.batchAutofitAction, a.legacyBatchAutofitAction, a.batchLinearFitAction, a.batchSnapCompoundAction,
                a.batchImportProfileAction, a.batchAlignAction, null, a.spectralBinningAction),
            menu("Overlays", addOverlay, rescaleOverlays));
        // The Debug menu exists only with the experimental flag on.
        if (FeatureFlags.isExperimental())
            bar.getMenus().add(menu("Debug", a.debugAction));
        return bar;
    }

    /** Asks for .cnx files and adds their spectra as overlays. */
    private void addOverlays()
    {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CNX spectra", "*.cnx"));
        // Returns null when the user cancels, and then nothing is run.
        List<File> files = chooser.showOpenMultipleDialog(stage);
        // All chosen files go into one AddOverlayCommand, so one undo removes them together.
        if (files != null)
            execute(new AddOverlayCommand(this, files.stream().map(File::toPath).toList()));
    }

    /** A menu of the items; null stands for a separator. */
    private static Menu menu(String name, Object... items)
    {
        // Items are null for a separator, a MenuItem added as it is, or otherwise cast to
        // LegendItem; any other type fails with a ClassCastException.
        Menu menu = new Menu(name);
        for (Object item : items)
            if (item == null)
                menu.getItems().add(new SeparatorMenuItem());
            else if (item instanceof MenuItem)
                menu.getItems().add((MenuItem) item);
            else
                menu.getItems().add(menuItem((LegendItem) item));
        return menu;
    }

    private static MenuItem menuItem(LegendItem item)
    {
        MenuItem m = new MenuItem(item.getName(), item.copyGraphic());
        m.setAccelerator(item.getAccelerator());
        // The menu item is disabled exactly while the action is not enabled, and firing it runs
        // the action.
        m.disableProperty().bind(item.enabledProperty().not());
        m.setOnAction(item::fire);
        return m;
    }

    private ToolBar createToolBar()
    {
        ToolBar bar = new ToolBar();
        ProfilerActions a = actions;
        // Tool bar buttons for a fixed subset of the actions, in this order.
        for (LegendItem item : new LegendItem[] { a.openAction, a.saveAction, a.fitConcentrationsAction, a.autofitAction, a.snapOnSumLineAction,
            a.calibratePhAction, a.filterCompoundAction }) {
            Button b = new Button();
            // The action sets up the button's look; enabled state and firing are wired the same
            // way as in menuItem.
            item.show(b);
            b.disableProperty().bind(item.enabledProperty().not());
            b.setOnAction(item::fire);
            bar.getItems().add(b);
        }
        return bar;
    }

    /** The navigator lists the clusters of the one selected compound; choosing one shows it in the plot. */
    private void updateNavigator()
    {
        // No active cluster, or an id without a placed compound, leaves the list empty.
        ClusterId id = session.getActiveClusterId();
        Compound c = id == null ? null : session.getClusterSet().getCompound(id);
        navigator.getItems().clear();
        for (int i = 0; c != null && i < c.getClusterCount(); i++)
            navigator.getItems().add(String.format("%s cluster %d: %.3f ppm", c.getName(), i + 1, c.getClusterPosition(i)));
    }

    private void showCluster(int index)
    {
        ClusterId id = session.getActiveClusterId();
        // A negative index, from a cleared selection, or no active cluster, skips the zoom.
        Compound c = id == null || index < 0 ? null : session.getClusterSet().getCompound(id);
        if (c != null && index < c.getClusterCount()) {
            Range r = c.getRange(index, true);
            // The cluster's range is widened by 0.05 ppm on each side, so 3.10 to 3.20 is shown as
            // 3.05 to 3.25.
            plot.setZoom(new Range(r.getLower() - 0.05, r.getUpper() + 0.05));
        }
    }

    /** The title tells the document's file and whether it has unsaved changes. */
    private void updateTitle()
    {
        // The file name wins; with no file but data the name is "untitled"; with neither there is
        // no name part.
        String name = session.getFile() != null ? session.getFile().getFileName().toString() : session.hasData() ? "untitled" : null;
        // For a base title T, an unsaved file run1.cnx gives "T - run1.cnx *", and an empty
        // session gives just "T".
        stage.setTitle(title + (name == null ? "" : " - " + name) + (session.isModified() ? " *" : ""));
    }

    @Override
    public void execute(Command command)
    {
        // Every command runs through the shared history, so it can be undone and the history's
        // callback refreshes the title.
        history.execute(command);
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
    public ProfileSession getSession()
    {
        return session;
    }

    @Override
    public CompoundTableView getCompoundTable()
    {
        return table;
    }

    @Override
    public CompoundTableView getCompoundView()
    {
        // Returns the same table as getCompoundTable.
        return table;
    }

    @Override
    public SpectrumPlot getPlot()
    {
        return plot;
    }

    @Override
    public OverlayController getController()
    {
        return overlays;
    }

    @Override
    public OverlayLinesLayer getLinesLayer()
    {
        return overlayLines;
    }

    @Override
    public Window getWindow()
    {
        return stage;
    }

    @Override
    public void markModified()
    {
        // The flag is set before the title is rebuilt, so the title shows the modified mark.
        session.setModified(true);
        updateTitle();
    }

    public ProfilerActions getActions()
    {
        return actions;
    }

    @Override
    public void runLater(Runnable work)
    {
        Platform.runLater(work);
    }

    @Override
    public Window getOwnerWindow()
    {
        // The same stage as getWindow.
        return stage;
    }

    @Override
    public ChooserContext getChooserSettings()
    {
        return chooserContext;
    }

    @Override
    public StatusBar getStatusBar()
    {
        return statusBar;
    }
}
