package bratenia.ccma.processor.batch;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.command.Command;
import bratenia.utils.task.Task;

import java.util.Optional;

import javafx.scene.control.TextInputDialog;

/**
 * Re-references the spectrum so that the point at a chemical shift gets the new shift the user enters; undoable.
 */
public class SetFrequencyAction extends Task
{
    private final ProcessorContext processor;
    private final double ppm;
    private Reference reference;

    /** @param ppm the shift of the point, on the current axis */
    public SetFrequencyAction(ProcessorContext processor, Double ppm)
    {
        super(true, true);
        this.processor = processor;
        this.ppm = ppm;
        setUndoMenuName("Undo Set Frequency");
        setRedoMenuName("Redo Set Frequency");
    }

    @Override
    public void run()
    {
        super.run();
        Spectrum spectrum = processor.getSession().getSpectrum();
        Double value = spectrum == null ? null : askValue(ppm);
        if (value == null) {
            setCancelled(true);
            return;
        }
        double offset = spectrum.convert(Unit.PPM, Unit.PTS, ppm) + value * spectrum.getScale();
        reference = new Reference(spectrum, spectrum.getOffset(), offset);
        reference.run();
    }

    /** Asks for the new shift of the point, offering its current one; null when the user cancels. */
    protected Double askValue(double current)
    {
        TextInputDialog dialog = new TextInputDialog(String.format("%.4f", current));
        dialog.initOwner(processor.getWindow());
        dialog.setTitle("Set Frequency");
        dialog.setHeaderText(null);
        dialog.setContentText("New chemical shift (ppm) at this location:");
        Optional<String> text = dialog.showAndWait();
        try {
            return text.isPresent() ? Double.valueOf(text.get().strip()) : null;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Command inverse()
    {
        return reference == null ? null : reference.inverse();
    }

    /** Moves the point of 0 ppm from one point to another. */
    private static final class Reference extends Task
    {
        private final Spectrum spectrum;
        private final double from;
        private final double to;

        Reference(Spectrum spectrum, double from, double to)
        {
            super(true, true);
            this.spectrum = spectrum;
            this.from = from;
            this.to = to;
        }

        @Override
        public void run()
        {
            super.run();
            spectrum.setOffset(to);
        }

        @Override
        public Command inverse()
        {
            return new Reference(spectrum, to, from);
        }
    }
}
