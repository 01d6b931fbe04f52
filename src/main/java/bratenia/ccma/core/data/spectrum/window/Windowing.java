package bratenia.ccma.core.data.spectrum.window;

import bratenia.ccma.core.data.spectrum.processing.ProcessingStep;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.range.Range;

/**
 * Keeps a window of points and sets the points outside it to zero.
 */
public final class Windowing implements ProcessingStep
{
    private final Range window;

    /** @param window the kept points */
    public Windowing(Range window)
    {
        this.window = window;
    }

    public Range getWindow()
    {
        return window;
    }

    @Override
    public void apply(double[] data)
    {
        for (int i = 0; i < data.length; i++)
            if (!window.contains(i))
                data[i] = 0;
    }

    /**
     * The points the spectrum's windowing cut off at one end, in points: after the window when {@code upper},
     * before it otherwise. Where nothing is cut off it is the end point itself.
     */
    public static Range unwindowedRange(Spectrum spectrum, boolean upper)
    {
        int last = spectrum.getSize() - 1;
        Range kept = new Range(0, last);
        for (ProcessingStep step : spectrum.getProcessingSteps())
            if (step instanceof Windowing)
                kept = ((Windowing) step).window;
        if (upper)
            return kept.getUpper() >= last ? new Range(last, last) : new Range(kept.getUpper() + 1, last);
        return kept.getLower() <= 0 ? new Range(0, 0) : new Range(0, kept.getLower() - 1);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Windowing && window.equals(((Windowing) o).window);
    }

    @Override
    public int hashCode()
    {
        return window.hashCode();
    }

    @Override
    public String toString()
    {
        return "Windowing " + window.describe();
    }
}
