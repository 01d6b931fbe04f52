package bratenia.ccma.overlay;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.app.graph.core.LegendHost;
import bratenia.ccma.legend.lines.LineListener;
import bratenia.ccma.legend.lines.LineListenerAdapter;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.legend.lines.ContentsListener;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.gui.action.item.LegendItemBuilder;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.app.ui.fx.menu.IconMenuItem;
import bratenia.ccma.core.ui.menu.context.SettingsContextMenu;
import bratenia.ccma.legend.ui.LegendEntry;
import bratenia.ccma.app.ui.legend.LegendEntryBase;
import bratenia.ccma.app.ui.legend.items.ShowAllOverlaysItem;
import bratenia.ccma.app.util.FileExplorer;
import bratenia.ccma.peak.ImageLoader;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * An entry for a summary for all of the overlay lines.
 */
final class OverlayLegendEntry extends LegendEntryBase {

    // ======================================================
    // Overlay Legend Entry Item Members
    /**
     * The menu item to remove all the overlays.
     */
    private final LegendItem removeAllButton = LegendItemBuilder.create()
        .icon("/graphics/icons/common/legend/24x24/hide.item.png")
        .name(BatchLabels.legendRemoveAllOverlaysActionName$)
        .onAction((Event event) -> {
            // The host is looked up when the button is pressed, not when the item is built.
            getContext().execute(new RemoveOverlayCommand(getContext()));
        })
        .build();

    // ======================================================
    // Context Menu
    /**
     * Icon for the auto color all button.
     */
    private final Image autoColorIcon = ImageLoader.load("/graphics/icons/common/legend/24x24/auto.color.png");

    /**
     * Icon for the single color all button.
     */
    private final Image singleColorIcon = ImageLoader.load("/graphics/icons/common/legend/24x24/single.color.png");

    /**
     * The menu item to select a uniform color for all overlays or auto color.
     */
    private final LegendItem singleColorButton = LegendItemBuilder.create()
        .icon("/graphics/icons/common/legend/16x16/single.color.png")
        .name(BatchLabels.legendSingleColorAllOverlaysActionName$)
        .onAction((Event event) -> {
            // The flag is read at click time and matches the label set by updateColorButton. Mixed
            // colors offer the single-color action; uniform or no colors offer auto color.
            getContext().execute(new ColorizeOverlaysCommand(getContext(), !hasMixedColors()));
        })
        .build();

    // ======================================================
    // Sub-Legend Context Menu Items
    /**
     * An item that allows us to reveal the spectrum in the folder.
     */
    private MenuItem revealMenuItem;

    /**
     * An item used to indicate that a file is missing.
     */
    private MenuItem missingFileMenuItem;

    /**
     * Warning Icon to be shown next to indicate missing sub-legend.
     */
    private static final Image warningIcon = ImageLoader.load("/graphics/icons/common/16x16/warning.png");

    // ========================================================
    // Sub-Legend Entry Items

    /**
     * Item that will show and hide all sliders.
     */
    private final LegendItem allSlidersItem = new AllSlidersMenuItem(OverlayController.OVERLAY_KEY);

    // ========================================================
    // Sub-Legend Entry Items

    /**
     * Item to show and hide all overlays.
     */
    private final LegendItem allOverlaysMenuItem = new ShowAllOverlaysItem(OverlayController.OVERLAY_KEY);

    // ========================================================
    // Sub-Legend Entry Build Items
    /**
     * The menu item to remove an overlay.
     */
    private final LegendItemBuilder removeOverlayButton = LegendItemBuilder.create()
        .icon("/graphics/icons/common/legend/16x16/hide.item.png")
        .tooltip(BatchLabels.legendRemoveOverlayToolTipText$);

    // ======================================================
    // Overlay Legend Entry Listeners
    /**
     * A listener added to all of the line to track when a color is changed and update the {@link #singleColorButton}
     * accordingly.
     */
    private LineListener colorListener;

    /**
     * A listener added to {@link #expandedProperty()} to update the entry.
     */
    private ChangeListener updateListener;

    /**
     * Listens to any OverlayRatio changes and updates the sliders to reflect any changes made to the ratio.
     */
    private OverlayRatioListener sliderListener;

    // ======================================================
    /**
     * Constructor.
     * @param context {@link #getHost()}
     */
    public OverlayLegendEntry(OverlayHost context) {
        super(context, BatchLabels.pluralize(BatchLabels.legendOverlayCategoryName$, context.getController().isStackEnabled()),
                OverlayController.OVERLAY_KEY, 10);
        Preconditions.checkNotNull(context);
        // Runs after the base constructor, so getContext() already returns the host. The listeners
        // added here are removed again in dispose.
        initListeners();
    }

    // ======================================================
    // LegendEntryBase Overrides
    @Override
    public void dispose() {

        // Listeners go first, so no color, expand or ratio event reaches this entry while the base
        // class tears it down.
        removeListeners();

        // Release all registered menu items.
        this.allOverlaysMenuItem.dispose();
        // Each item holds its own contents listener on the line model, and disposing releases it.
        this.allSlidersItem.dispose();


        super.dispose();

    }

    /**
     * Access to {@link #getHost()} casted to the type that we expect.
     * @return {@link #getHost()}  cast to the overlay host type
     */
    protected OverlayHost getContext() {
        return (OverlayHost) super.getHost();
    }

    @Override
    protected LegendEntry createSubEntry(final Object id) {
        final LegendEntry entry = super.createSubEntry(id);

        // setup popup menu item
        Label label = entry.getNameLabel();
        // removeOverlayButton is one builder shared by all sub-entries. onAction is set right
        // before build, so each built item removes its own id.
        entry.getItems().add(this.removeOverlayButton.onAction(event -> {
            getContext().execute(new RemoveOverlayCommand(getContext(), (OverlayId)id));
        }).build());

        // These fields are overwritten by every sub-entry and hold only the latest one's items.
        // The context menu uses the local copies instead.
        this.revealMenuItem = new IconMenuItem(BatchLabels.filesPaneRevealInOSActionName$,
                ImageLoader.loadIcon("/graphics/icons/common/24x24/open.png"));
        this.revealMenuItem.setOnAction(event -> {
            // Opens the folder that holds the overlay's file, resolved from the line model at
            // click time.
            FileExplorer.reveal(getContext().getController().getLineModel().getPath(id).getParent().toUri());
        });

        this.missingFileMenuItem = new IconMenuItem(BatchLabels.fileCannotBeFound$,
                new ImageView(OverlayLegendEntry.warningIcon));

        // Keep this entry's own items for its context menu
        final MenuItem revealItem = this.revealMenuItem;
        final MenuItem missingItem = this.missingFileMenuItem;

        final MenuItem manualScalingItem = new IconMenuItem(BatchLabels.manualScalingRatioActionName$,
                ImageLoader.loadIcon("/graphics/icons/profiler/24x24/autofit.png"));
        manualScalingItem.setOnAction(event -> {
            Log.info("activatated " + getContext().getController().getOverlays().getName((OverlayId)id));
            getContext().execute(new ScalingRatioCommand(getContext(),(OverlayId)id));
        });

        label.setContextMenu(new SettingsContextMenu() {
            @Override
            protected boolean prepareToShow(Node anchor) {
                // Items are rebuilt on every show because the file may appear or vanish between
                // openings. Clearing first keeps them from piling up.
                getItems().clear();
                // Reveal is offered only while the file exists on disk. Otherwise the missing-file
                // notice takes its place.
                if (getContext().getController().getOverlays().getFile((OverlayId)id).toFile().exists()) {
                    getItems().addAll(manualScalingItem, revealItem);
                } else {
                    getItems().addAll(manualScalingItem, missingItem);
                }
                return super.prepareToShow(anchor);
            }
        });

        final OverlayModel overlays = getContext().getController().getOverlays();
        final double ratio = overlays.getRatio((OverlayId)id);

        final Slider slider = entry.getSlider();
        // The value is set before the listener below is added, so this initial position is not
        // written back to the models.
        slider.setValue(ratio);
        LegendEntry.centerSliderRange(slider);

        slider.valueProperty().addListener(new ChangeListener<Number>() {
            public void onValueChanged(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
                // The overlay model and the scale map are updated together, so both hold the
                // slider's ratio.
                overlays.setRatio((OverlayId)id, newValue.doubleValue());
                getContext().getController().getScaleMap().setRatio((OverlayId)id, newValue.doubleValue());
            }

            @Override
            public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
                this.onValueChanged(observable, oldValue, newValue);
            }
        });

        return entry;
    }

    @Override
    protected void update() {
        super.update();

        // show the group buttons only when there are multiple overlays
        final LineModel lines = getContext().getController().getLineModel();
        // Without a group for this key, the buttons are left as they were.
        if ( lines.hasGroup(getKey()) ) {
            final boolean multipleOverlays = lines.getLines(getKey()).size() > 1;

            // A single overlay gets no group buttons. With several, remove-all is always shown and
            // the other three only while expanded.
            if ( multipleOverlays ) {
                // Cleared first because update runs on every expand change and would otherwise add
                // the same buttons again.
                getButtons().clear();
                if (expandedProperty().get()) {
                    getButtons().add(this.allOverlaysMenuItem);
                    getButtons().add(this.singleColorButton);
                    getButtons().add(this.allSlidersItem);
                }
                getButtons().add(this.removeAllButton);
                // The label depends on the current colors, so it is refreshed whenever the buttons
                // are rebuilt.
                updateColorButton();
            }
            else {
                getButtons().clear();
            }
        }
    }

    private void initListeners() {

        final LineModel lines = getContext().getController().getLineModel();

        // Color changes affect singleColorButton
        this.colorListener = new LineListenerAdapter() {

            @Override
            public void colorChanged(final Object lineKey, final Object groupKey, final Color color) {
                // Groups are matched by identity against this entry's key, so color changes in
                // other groups are ignored.
                if ( groupKey == getKey() ) {
                    updateColorButton();
                }
            }

        };
        lines.addLineListener(null, this.colorListener);

        this.updateListener = (observable, oldValue, newValue) -> {
            update();
        };
        // Expanding or collapsing changes which buttons update shows.
        expandedProperty().addListener(this.updateListener);

        this.sliderListener = new OverlayRatioListener() {
            @Override
            public void onRatioChanged(final OverlayId id, final double ratio) {
                // Ratio changes can arrive for ids that have no sub-entry, and those are skipped.
                final LegendEntry child = getEntry(id);
                if (child != null) {
                    final Slider slider = child.getSlider();
                    final double min = slider.getMin();
                    final double max = slider.getMax();
                    final double range = max - min;
                    // A ratio outside the range moves the range to center on it and keeps its
                    // width. For example, min 0, max 2 and ratio 3.5 give min 2.5 and max 4.5.
                    if (min > ratio || max < ratio) {
                        slider.setMin(ratio - 0.5 * range);
                        slider.setMax(ratio + 0.5 * range);
                    }
                    // The range moves first because a JavaFX Slider keeps its value within min and
                    // max. Setting a value the slider already holds fires no change event, so an
                    // echo of its own change stops here.
                    slider.setValue(ratio);
                }
            }
        };
        getContext().getController().getScaleMap().addListener(this.sliderListener);

    }

    /**
     * Remove listeners created in initListeners.
     */
    private void removeListeners() {

        final LineModel lines = getContext().getController().getLineModel();

        // colorListeners
        lines.removeLineListener(this.colorListener);

        // allItemChange
        expandedProperty().removeListener(this.updateListener);

        // sliderListener
        getContext().getController().getScaleMap().removeListener(this.sliderListener);
    }

    /**
     * Returns {@code true} if the overlay lines have more than one color, and {@code false} if all overlay lines
     * have the same color or there are no overlay lines.
     * @return a flag indicating if the overlay lines have different colors
     */
    private boolean hasMixedColors() {

        // Check to make sure all the lines are the same color
        Color expected = null;
        final LineModel lines = getContext().getController().getLineModel();
        boolean allTheSameColor = true;
        for (final Object id : lines.getLines(getKey())) {
            final Color color = lines.getColor(id);
            // The first line's color becomes the reference, and the loop stops at the first line
            // that differs.
            if (expected == null) {
                expected = color;
                continue;
            }
            else if (!expected.equals(color)) {
                allTheSameColor = false;
                break;
            }
        }

        // No lines, or a single line, count as not mixed.
        return !allTheSameColor;
    }

    /**
     * Updates the singleColorButton.
     */
    private void updateColorButton() {
        // Mixed colors offer the single-color action. Uniform colors offer a return to automatic
        // coloring.
        if ( hasMixedColors() ) {
            this.singleColorButton.setIcon(this.singleColorIcon);
            this.singleColorButton.setText(BatchLabels.legendSingleColorAllOverlaysActionName$);
        }
        else {
            this.singleColorButton.setIcon(this.autoColorIcon);
            this.singleColorButton.setText(BatchLabels.legendAutoColorAllOverlaysActionName$);
        }
    }

    @Override
    protected LegendHost getHost() {
        return this.getContext();
    }

    // ==========================================================
    // Overlay Legend Entry Class Definitions
    protected class AllSlidersMenuItem extends LegendItem {
        // ======================================================
        // Constants
        /**
         * Icon to show when any slider is visible.
         */
        private final Image uncheckIcon = ImageLoader.load("/graphics/icons/common/legend/24x24/uncheck.all.png");

        /**
         * Icon to show when all sliders are collapsed.
         */
        private final Image checkIcon = ImageLoader.load("/graphics/icons/common/legend/24x24/check.all.png");

        // ======================================================
        // Members

        /**
         * The object that owns all the slider lines
         */
        private final Object overlayKey;

        /**
         * Listener on the contents of the line model. Updates the label if sliders are added/removed.
         */
        private ContentsListener listener;
        // ===========================================================
        // Constructors
        /**
         * Constructor.
         * @param lineOwner the object key that owns the lines of interest
         */
        public AllSlidersMenuItem(final Object lineOwner) {
            super();
            Preconditions.checkNotNull(lineOwner);
            this.overlayKey = lineOwner;

            setTooltip(new InfoTooltip());

            setOnAction(((Event eh) -> {
                // Expand or collapse all the sliders depending on the current icon
                final List<?> ids = getContext().getController().getLineModel().getLines(getKey());
                // The check icon shows while every slider is collapsed, so a click then shows them
                // all. Otherwise the click hides them all.
                final boolean checked = getIcon() == this.checkIcon;
                for (final Object id : ids) {
                    getEntry(id).setDetailsVisible(checked);
                }

                // Refreshed after the change, so the icon and text now offer the opposite action.
                refreshLabel();
            }));

            // Listener to keep icon up to date
            this.listener = o1 -> this.refreshLabel();
            // The outer entry's host is reachable here because this item is built in a field
            // initializer, which runs after the entry's base constructor.
            getContext().getController().getLineModel().addContentsListener(lineOwner, this.listener);
            refreshLabel();
        }

        @Override
        public void dispose() {
            super.dispose();
            // Removal needs the same listener instance, which is why it is kept in a field.
            getContext().getController().getLineModel().removeContentsListener(this.listener);
         }


        // ======================================================
        // Helper Methods

        /**
         * Refreshes the label text based on the current state of the sliders
         */
        private void refreshLabel() {
            // With no group, no entries or no details panes, everything counts as collapsed.
            boolean allCollapsed = true;
            final LineModel lines = getContext().getController().getLineModel();
            if ( lines.hasGroup(AllSlidersMenuItem.this.overlayKey) ) {
                loop: for (final Object id : lines.getLines(getKey())) {
                    if ( getEntry(id) != null ) {
                        if ( getEntry(id).getDetailsPane() != null ) {
                            // One visible details pane is enough to offer hiding, so the search
                            // stops there.
                            if ( getEntry(id).getDetailsPane().isVisible() ) {
                                allCollapsed = false;
                                break loop;
                            }
                        }
                    }
                }
            }
            getMenuItem().setText(BatchLabels.pluralize(BatchLabels.legendShowHideAllSlidersActionName$,allCollapsed));
            setText(BatchLabels.pluralize(BatchLabels.legendShowHideAllSlidersActionName$,allCollapsed));
            setIcon(allCollapsed ? this.checkIcon : this.uncheckIcon);
            Log.info("menu item has been changed to "+getName());
        }


    }
}
