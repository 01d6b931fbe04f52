/*
 * Sets up a processor display by attaching its overlays, a frequency context menu and an initial
 * zoom range taken from preferences. The constructor applies the zoom range and installs the menu.
 * build then registers a preference listener and adds eight overlays with fixed order values.
 * dispose undoes this: it removes the listener, disposes the menu and each overlay, then calls the
 * superclass. dispose dereferences every layer field, so it relies on build having run first.
 */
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

/**
 * Processor display that installs its overlays, its context menu and the initial zoom range.
 */
public final class ProcessorContextMenu extends ProcessorBase {

    /**
     * The overlay fields are null until build assigns them. They are kept so dispose can reach
     * each one.
     */
    private BaseLayer baseLayer;
    private MarkerLayer markerLayer;
    private PeakTrackingMenu peakLayer;
    private LineLayer lineLayer;
    private LineLabelLayer lineLabelLayer;
    private RegionLayer regionLayer;
    private AnnotationOverlay annotationOverlay;
    private MarkerLabelLayer markerLabelLayer;
    private final ProcessorContext processor;
    /**
     * The listener is assigned in registerZoomListener and handed back to removeListener on
     * dispose.
     */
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
        // The zoom range is applied at construction, before build. Preference changes are followed
        // only after build registers the listener.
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
        baseLayer = new BaseLayer(processor);
        // Order values run from 15 for the base layer to 100 for marker labels and fix the
        // overlays' relative order.
        LayerOrder.setOrder(baseLayer, 15);
        getOverlays().add(baseLayer);

        markerLayer = new MarkerLayer(processor);
        LayerOrder.setOrder(markerLayer, 20);
        getOverlays().add(markerLayer);

        peakLayer = new PeakTrackingMenu(processor);
        LayerOrder.setOrder(peakLayer, 21);
        getOverlays().add(peakLayer);

        // The field is declared as LineLayer, but it holds a SpecLineIdMenu, which sets the
        // SPEC_LINE_ID line type.
        lineLayer = new SpecLineIdMenu(processor);
        LayerOrder.setOrder(lineLayer, 30);
        getOverlays().add(lineLayer);

        lineLabelLayer = new LineLabelLayer(processor);
        LayerOrder.setOrder(lineLabelLayer, 50);
        getOverlays().add(lineLabelLayer);

        regionLayer = new RegionLayer(processor);
        LayerOrder.setOrder(regionLayer, 80);
        getOverlays().add(regionLayer);

        annotationOverlay = new AnnotationOverlay(processor);
        LayerOrder.setOrder(annotationOverlay, 92);
        getOverlays().add(annotationOverlay);

        markerLabelLayer = new MarkerLabelLayer(processor);
        LayerOrder.setOrder(markerLabelLayer, 100);
        getOverlays().add(markerLabelLayer);
    }

    /*=======================================================================
       DISPOSE
          Dispose of the context menu and all the overlays.
       -----------------------------------------------------------------------*/
    @Override
    public void dispose() {
        unregisterZoomListener();

        // The cast holds because the constructor installs a FrequencyContextMenu. The null check
        // covers a menu that was already cleared.
        ContextMenuBase contextMenu = (ContextMenuBase) getContextMenu();
        if (contextMenu != null) {
            contextMenu.dispose();
        }

        setContextMenu(null);

        baseLayer.dispose();
        markerLayer.dispose();
        peakLayer.dispose();
        lineLayer.dispose();
        lineLabelLayer.dispose();
        regionLayer.dispose();
        annotationOverlay.dispose();
        markerLabelLayer.dispose();

        super.dispose();

    }//end dispose

    private void registerZoomListener() {
        // The listener re-checks the key, so only the three initial-zoom keys trigger re-applying
        // the range.
        zoomListener = key -> {
            if ("processor.initial.zoom.left".equals(key) || "processor.initial.zoom.right".equals(key)
                    || "processor.initial.zoom.enabled".equals(key)) {
                applyZoomSettings();
            }
        };
        // The listener is added once per key, while removal at dispose is a single call with the
        // listener alone.
        Preferences.addListener(zoomListener, "processor.initial.zoom.enabled");
        Preferences.addListener(zoomListener, "processor.initial.zoom.left");
        Preferences.addListener(zoomListener, "processor.initial.zoom.right");
    }

    private void unregisterZoomListener() {
        Preferences.removeListener(zoomListener);
    }

    private void applyZoomSettings() {
        // When zooming is disabled, the viewport shows Range.ALL. When it is enabled, left and
        // right are passed in that order, so left 10.0 and right 0.5 give new Range(10.0, 0.5).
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
