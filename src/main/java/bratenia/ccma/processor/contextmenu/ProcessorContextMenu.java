package bratenia.ccma.processor.contextmenu;

import bratenia.ccma.core.ui.layers.LayerOrder;
import bratenia.ccma.core.display.plot.ContextMenuBase;
import bratenia.ccma.core.display.plot.base.BaseLayer;
import bratenia.ccma.core.display.plot.marker.MarkerLabelLayer;
import bratenia.ccma.core.display.plot.marker.MarkerLayer;
import bratenia.ccma.core.display.plot.line.LineLabelLayer;
import bratenia.ccma.core.display.plot.line.LineLayer;
import bratenia.ccma.core.display.plot.region.RegionLayer;
import bratenia.ccma.application.settings.ColorChooser;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.core.display.processor.ProcessorBase;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.core.display.overlay.annotation.AnnotationOverlay;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;

/**
 * Processor display that installs its overlays, its context menu and the initial zoom range.
 */
public final class ProcessorContextMenu extends ProcessorBase {

    private BaseLayer firstItem;
    private MarkerLayer secondItem;
    private PeakTrackingMenu peakItem;
    private LineLayer thirdItem;
    private LineLabelLayer fourthItem;
    private RegionLayer fifthItem;
    private AnnotationOverlay sixthItem;
    private MarkerLabelLayer seventhItem;
    private final ProcessorContext processor;
    private ColorChooser zoomListener;

    /**
     * Creates a new ProcessorContextMenu.
     *
     * @param processor The processor.
     */
    public ProcessorContextMenu(ProcessorContext processor) {
        super(processor);
        this.processor = processor;
        Preconditions.checkArgument(this.processor != null);
        applyZoomSettings();
        setContextMenu(new FrequencyContextMenu(processor));

    }//end constructor

    /**
     * {@inheritDoc}
     */
    @Override
    public void build() {
        super.build();

        registerZoomListener();
        firstItem = new BaseLayer(processor);
        LayerOrder.setOrder(firstItem, 15);
        getOverlays().add(firstItem);

        secondItem = new MarkerLayer(processor);
        LayerOrder.setOrder(secondItem, 20);
        getOverlays().add(secondItem);

        peakItem = new PeakTrackingMenu(processor);
        LayerOrder.setOrder(peakItem, 21);
        getOverlays().add(peakItem);

        thirdItem = new SpecLineIdMenu(processor);
        LayerOrder.setOrder(thirdItem, 30);
        getOverlays().add(thirdItem);

        fourthItem = new LineLabelLayer(processor);
        LayerOrder.setOrder(fourthItem, 50);
        getOverlays().add(fourthItem);

        fifthItem = new RegionLayer(processor);
        LayerOrder.setOrder(fifthItem, 80);
        getOverlays().add(fifthItem);

        sixthItem = new AnnotationOverlay(processor);
        LayerOrder.setOrder(sixthItem, 92);
        getOverlays().add(sixthItem);

        seventhItem = new MarkerLabelLayer(processor);
        LayerOrder.setOrder(seventhItem, 100);
        getOverlays().add(seventhItem);
    }

    /*=======================================================================
       DISPOSE
          Dispose of the context menu and all the overlays.
       -----------------------------------------------------------------------*/
    @Override
    public void dispose() {
        unregisterZoomListener();

        ContextMenuBase contextMenu = (ContextMenuBase) getContextMenu();
        if (contextMenu != null) {
            contextMenu.dispose();
        }

        setContextMenu((ContextMenu) null);

        firstItem.dispose();
        secondItem.dispose();
        peakItem.dispose();
        thirdItem.dispose();
        fourthItem.dispose();
        fifthItem.dispose();
        sixthItem.dispose();
        seventhItem.dispose();

        super.dispose();

    }//end dispose

    private void registerZoomListener() {
        zoomListener = key -> {
            if ("processor.initial.zoom.left".equals(key) || "processor.initial.zoom.right".equals(key)
                    || "processor.initial.zoom.enabled".equals(key)) {
                applyZoomSettings();
            }
        };
        Preferences.addListener(zoomListener, "processor.initial.zoom.enabled");
        Preferences.addListener(zoomListener, "processor.initial.zoom.left");
        Preferences.addListener(zoomListener, "processor.initial.zoom.right");
    }

    private void unregisterZoomListener() {
        Preferences.removeListener(zoomListener);
    }

    private void applyZoomSettings() {
        Range range = Range.ALL;
        final boolean doZoom = Preferences.getBoolean("processor.initial.zoom.enabled");
        if (doZoom) {
            final double left = Preferences.getDouble("processor.initial.zoom.left");
            final double right = Preferences.getDouble("processor.initial.zoom.right");
            range = new Range(left, right);
        }
        getViewport().setRange(range);
    }//end applyZoomSettings

}//end class ProcessorContextMenu
