package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.data.spectrum.SpectrumProperties;
import bratenia.ccma.core.data.spectrum.SpectrumProperties.Property;
import bratenia.ccma.core.data.spectrum.processing.ProcessingStep;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.model.PhaseModel;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * A 1D NMR spectrum: real and imaginary points on an axis set by the spectrometer frequency (MHz), the sweep width
 * (Hz) and the offset (the point of 0 ppm); ppm fall as the point index grows. It also holds the line width (Hz),
 * the intensity of one proton at 1 mmol/L (the mass scale), the sample's pH with its error, the processing steps
 * and the baseline.
 */
public class Spectrum
{
    /**
     * Never changed by processing; load rebuilds data from it, so steps are not applied twice.
     * Only setPoints replaces it.
     */
    private final double[] raw;
    private double[] data;
    private final double[] imaginary;
    private final double frequency;
    private final double sweepWidth;
    private double offset;
    private double lineWidth = 1.0;
    private double massScale = 1.0;
    private PhaseParameter ph = new PhaseParameter(7.0);
    private double phError;
    private final List<ProcessingStep> steps = new ArrayList<>();
    private final List<Baseline> effects = new ArrayList<>();
    private final SpectrumProperties properties = new SpectrumProperties(this);

    /**
     * @param imaginary the imaginary points, or null
     * @param offset the point of 0 ppm
     */
    public Spectrum(double[] real, double[] imaginary, double frequency, double sweepWidth, double offset)
    {
        this.raw = real.clone();
        this.data = real.clone();
        // A null imaginary part becomes zeros of the real part's length.
        this.imaginary = imaginary == null ? new double[real.length] : imaginary.clone();
        this.frequency = frequency;
        this.sweepWidth = sweepWidth;
        this.offset = offset;
    }

    public Spectrum(Spectrum other)
    {
        // this() clones the other's raw points; data is cloned apart because processing may have
        // made it differ from raw. The steps and baselines lists are new, their elements shared.
        this(other.raw, other.imaginary, other.frequency, other.sweepWidth, other.offset);
        data = other.data.clone();
        lineWidth = other.lineWidth;
        massScale = other.massScale;
        ph = other.ph;
        phError = other.phError;
        steps.addAll(other.steps);
        effects.addAll(other.effects);
    }

    /** A copy of the spectrum a file holds. */
    public Spectrum(CnxContents contents)
    {
        this(contents.getSpectrumData());
    }

    public int getSize()
    {
        return data.length;
    }

    /** The real points. */
    public double[] getData()
    {
        // The live array: writing into it changes the spectrum without firing any property.
        return data;
    }

    public void setData(double[] data)
    {
        // Stores the array itself; FREQ_DOMAIN_SIZE fires only when the length changes.
        boolean resized = data.length != this.data.length;
        this.data = data;
        if (resized)
            properties.fire(Property.FREQ_DOMAIN_SIZE);
    }

    public double[] getImaginary()
    {
        return imaginary;
    }

    /** Replaces the real and imaginary points the spectrum was made with (of its size), e.g. after phasing; the data become the real points. */
    public void setPoints(double[] real, double[] imaginary)
    {
        // Both arrays need at least getSize() points or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(real, 0, raw, 0, raw.length);
        System.arraycopy(imaginary, 0, this.imaginary, 0, this.imaginary.length);
        data = real.clone();
    }

    /** Spectrometer frequency in MHz. */
    public double getFrequency()
    {
        return frequency;
    }

    /** Sweep width in Hz. */
    public double getSweepWidth()
    {
        return sweepWidth;
    }

    /** The point of 0 ppm. */
    public double getOffset()
    {
        return offset;
    }

    /** Moves the point of 0 ppm, which re-references the axis. */
    public void setOffset(double offset)
    {
        this.offset = offset;
        properties.fire(Property.CALIB_PEAK);
    }

    /** The frequency of the middle point in Hz from 0 ppm. */
    public double getCarrierOffset()
    {
        // The middle point is size / 2, e.g. 32768 for 65536 points.
        return convert(Unit.PTS, Unit.HZ, getSize() / 2.0);
    }

    /** Line width (full width at half height) in Hz. */
    public double getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    /** Points per ppm. */
    public double getScale()
    {
        // Example: 65536 points, 600 MHz, 12000 Hz sweep give 65536 * 600 / 12000 = 3276.8 points
        // per ppm.
        return getSize() * frequency / sweepWidth;
    }

    /** The line width in points: a compound's relative peak width times this is its width in points. */
    public double getRatioScale()
    {
        // Example: 1 Hz line width, 65536 points, 12000 Hz sweep give about 5.46 points.
        return lineWidth * getSize() / sweepWidth;
    }

    /** The intensity of one proton at 1 mmol/L: a compound's peak intensity times this is its area in the data. */
    public double getMassScale()
    {
        return massScale;
    }

    public void setMassScale(double massScale)
    {
        this.massScale = massScale;
    }

    /** The sum of the real points. */
    public double getTotalIntensity()
    {
        double sum = 0;
        for (double d : data)
            sum += d;
        return sum;
    }

    /** Converts a position between units. */
    public double convert(Unit from, Unit to, double value)
    {
        // Positions count back from offset because ppm fall as the index grows: offset 30000 and 1
        // ppm at 3276.8 points per ppm give point 26723.2.
        double pts = from == Unit.PTS ? value : offset - convertWidth(from, Unit.PTS, value);
        return to == Unit.PTS ? pts : convertWidth(Unit.PTS, to, offset - pts);
    }

    /** Converts a width between units. */
    public double convertWidth(Unit from, Unit to, double value)
    {
        // Hz convert at size / sweepWidth points per Hz, ppm at getScale() points per ppm.
        double pts = from == Unit.PTS ? value : from == Unit.PPM ? value * getScale() : value * getSize() / sweepWidth;
        return to == Unit.PTS ? pts : to == Unit.PPM ? pts / getScale() : pts * sweepWidth / getSize();
    }

    public Range convertRange(Unit from, Unit to, Range range)
    {
        // Each bound converts alone; since ppm fall as points rise, the lower bound in points
        // becomes the higher bound in ppm.
        return new Range(convert(from, to, range.getLower()), convert(from, to, range.getUpper()));
    }

    /** The ppm of a point. */
    public double toPpm(double point)
    {
        return convert(Unit.PTS, Unit.PPM, point);
    }

    public PhaseParameter getPh()
    {
        return ph;
    }

    public void setPh(PhaseParameter ph)
    {
        this.ph = ph;
        properties.fire(Property.PH);
    }

    /** Sets the pH error. */
    public void setPhError(double phError)
    {
        this.phError = phError;
        properties.fire(Property.PH);
    }

    /** The pH error. */
    public double getPhError()
    {
        return phError;
    }

    public List<ProcessingStep> getProcessingSteps()
    {
        return steps;
    }

    /** The effects on the spectrum: its baselines. */
    public List<Baseline> regions()
    {
        return effects;
    }

    /**
     * Makes the points again from the points the spectrum was made with.
     * @param subtractBaseline whether the baselines are subtracted
     * @param applySteps whether the processing steps are applied
     */
    public void load(boolean subtractBaseline, boolean applySteps)
    {
        // Steps run in list order on a copy of raw, then every baseline is subtracted by point
        // index.
        double[] points = raw.clone();
        if (applySteps)
            steps.forEach(step -> step.apply(points));
        if (subtractBaseline)
            for (Baseline b : effects)
                for (int i = 0; i < points.length; i++)
                    points[i] -= b.valueAt(i);
        data = points;
        properties.fire(Property.EFFECT_HISTORY);
    }

    /** The listeners to this spectrum's parameters. */
    public SpectrumProperties getProperties()
    {
        return properties;
    }

    /** The chemical-shift reference (DSS at 0 ppm, its model not fixed), which the axis is calibrated on. */
    private final Phase phase = new Phase(new PhaseModel(0.0, false, Expression.constant(1), Expression.constant(1)), Concentration.NONE);

    /** The chemical-shift reference peak the axis is calibrated on. */
    public Phase getPhase()
    {
        return phase;
    }

    /** The point of a frequency (Hz from 0 ppm) on the current calibration. */
    public double findZeroHz(double hz)
    {
        return convert(Unit.HZ, Unit.PTS, hz);
    }

    /** All point indices. */
    public IndexSet getIndexRange()
    {
        return new IndexSet(0, getSize() - 1);
    }

    public Calibration getCalibration()
    {
        // A new view each call, but it reads the spectrum's fields when asked, so it follows later
        // setOffset calls.
        return new Calibration();
    }

    /** A chemical-shift reference peak: its line-shape model, which holds its position, and its concentration. */
    public static final class Phase
    {
        private final PhaseModel model;
        private final Concentration concentration;

        /** @param model the model, or null for no reference */
        public Phase(PhaseModel model, Concentration concentration)
        {
            this.model = model;
            this.concentration = concentration;
        }

        public PhaseModel getModel()
        {
            return model;
        }

        public boolean isEmpty()
        {
            return model == null;
        }

        public double getCenterPpm()
        {
            // Throws NullPointerException for an empty reference; check isEmpty first.
            return model.get(bratenia.ccma.core.model.PhaseParameter.PHASE);
        }

        public Concentration getConcentration()
        {
            return concentration;
        }
    }

    /** The axis calibration: points per ppm, the point of 0 ppm, the shift (ppm) of the middle point and the reference peak. */
    public final class Calibration
    {
        public double getScale()
        {
            return Spectrum.this.getScale();
        }

        public double getOffset()
        {
            return offset;
        }

        public double getShift()
        {
            return toPpm(getSize() / 2.0);
        }

        public Phase getReference()
        {
            return phase;
        }
    }
}
