package bratenia.ccma.processor.contextmenu;

import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.data.spectrum.SpectrumProperties;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.state.keys.ProcessorProperty;
import bratenia.ccma.overlay.SpectrumModeOverlay;

/*=======================================================================
     CLASS PeakTrackingMenu
        Overlay that refreshes when the spectrum properties change or a
        modulet is installed. The processor this item is associated with
        is stored.
     -----------------------------------------------------------------------*/
final class PeakTrackingMenu extends SpectrumModeOverlay {

    /*=======================================================================
      INSTANCE VARIABLES
         The processor this item is associated with.
      -----------------------------------------------------------------------*/
    private final ProcessorContext processor;
    /**
     * Both listeners are kept in fields so dispose() can remove the exact instances that were
     * added.
     */
    private SpectrumProperties.Listener propertyListener;
    private ChangeListener2 moduletListener;

    /*=======================================================================
       CONSTRUCTOR
          Creates a new PeakTrackingMenu for the specified processor.

       @param processor The processor this is associated with.
       -----------------------------------------------------------------------*/
    PeakTrackingMenu(ProcessorContext processor) {
        super(processor);
        this.processor = processor;

        // Listeners are added in the constructor, so every instance must be disposed to detach
        // them from the session.
        registerListeners();
    }//end constructor

    /*=======================================================================
       DISPOSE
          Unregisters the spectrum property and modulet listeners and
          disposes of this overlay.
       -----------------------------------------------------------------------*/
    @Override
    public void dispose() {
        // Listeners are removed before super.dispose() so no refresh runs on a disposed overlay.
        unregisterListeners();
        super.dispose();
    }//end dispose

    private void registerListeners() {
        // Only these four spectrum properties trigger a refresh.
        propertyListener = (source, property) -> refresh();
        processor.getSession().getProperties()
                .addListener(propertyListener,
                        SpectrumProperties.Property.CALIB_PEAK,
                        SpectrumProperties.Property.EFFECT_HISTORY,
                        SpectrumProperties.Property.READ_ONLY_FID,
                        SpectrumProperties.Property.SPECTRAL_WIDTH);
        moduletListener = event -> refresh();
        // Installing a modulet also triggers a refresh.
        processor.getSession().addListener(moduletListener, ProcessorProperty.MODULET_INSTALLED);
    }

    private void unregisterListeners() {
        processor.getSession().getProperties().removeListener(propertyListener);
        processor.getSession().removeListener(moduletListener);
    }

    @Override
    protected String formatLabel(String label) {
        // Returning null hides the label while the session suppresses labels.
        if(!this.processor.getSession().isLabelSuppressed()) {
            return super.formatLabel(label);
        } else return null;
    }

}//end class PeakTrackingMenu
