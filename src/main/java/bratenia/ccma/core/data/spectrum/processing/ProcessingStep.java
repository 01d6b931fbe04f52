package bratenia.ccma.core.data.spectrum.processing;

/**
 * A step applied to a spectrum's points when it is loaded; its text names the kind of step.
 */
public interface ProcessingStep
{
    /** Applies the step to the points of a spectrum. */
    void apply(double[] data);
}
