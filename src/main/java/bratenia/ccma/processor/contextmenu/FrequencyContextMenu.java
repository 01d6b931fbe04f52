package bratenia.ccma.processor.contextmenu;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.ui.controls.menu.ActionMenuItem;
import bratenia.ccma.core.ui.support.format.UnitFormat;
import bratenia.ccma.core.display.plot.ContextMenuBase;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.batch.SetFrequencyAction;
import bratenia.ccma.peak.ImageLoader;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A context menu that adds an item for setting a new frequency at the mouse location.
 */
final class FrequencyContextMenu extends ContextMenuBase {

    /** Menu item icon */
    static final Image filterIcon = ImageLoader.load("/graphics/icons/profiler/24x24/location.filter.png");

    /** The menu item. */
    private final ActionMenuItem setFrequencyItem = new ActionMenuItem();

    /** The processor */
    private final ProcessorContext processor;

    /** Formatter for PPM */
    private final UnitFormat ppmFormat;

    /**
     * Creates a new FrequencyContextMenu for the specified processor.
     *
     * @param processor The processor
     */
    public FrequencyContextMenu(ProcessorContext processor) {
        // The superclass receives the processor before the null check below.
        super(processor);

        Preconditions.checkArgument(processor != null);
        this.processor = processor;

        ppmFormat = new UnitFormat(Unit.PPM);
        ppmFormat.setMaximumFractionDigits(2);

        setFrequencyItem.setGraphic(new ImageView(filterIcon));
        setFrequencyItem.setOnAction(event -> {
            // The value is the ppm stored by the last prepareMenu call, i.e. where the menu was
            // opened, not where the mouse is now.
            final Double value = (Double) setFrequencyItem.getUserData();
            SetFrequencyAction action = new SetFrequencyAction(this.processor, value);
            this.processor.execute(action);
            // The session is flagged as modified after the action runs.
            this.processor.getSession().setModified(true);
        });

    }//end Constructor

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean prepareMenu(Node owner) {
        Point2D position = this.processor.getChart().getMousePosition();

        //Convert the mouse position to PPM
        Spectrum spectrum = this.processor.getSession().getSpectrum();
        double points =
            this.processor.getChart().toDataX(position.getX(), true);
        // Chart x is in points; the spectrum converts it to PPM for both the label and the action.
        double ppm = spectrum.convert(Unit.PTS, Unit.PPM, points);

        setFrequencyItem.setText(BatchLabels.printf("Set new frequency at this location (%.4f PPM)", ppm));
        setFrequencyItem.setUserData(ppm);

        // The base items are prepared first, then the frequency item and a separator are inserted
        // at positions 0 and 1, putting them at the top.
        boolean ret = super.prepareMenu(owner);
        getItems().add(0, setFrequencyItem);
        getItems().add(1, new SeparatorMenuItem()); //Add separator.
        return ret;
    }


}//end class FrequencyContextMenu
