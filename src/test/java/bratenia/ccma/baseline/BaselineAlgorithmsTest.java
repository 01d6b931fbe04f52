/*
 * Builds spectra from the library helpers and checks three baseline-package algorithms against
 * them. The algorithms are PhaseEstimator's rough and refined fits of the DSS reference peak,
 * PeakSelector's choice of clusters and fit quality for lactate, and PhaseLimitCalculator's upper
 * concentration bound. Each test makes its own spectrum. Positions are compared in points,
 * converted from ppm through the spectrum itself, and widths are compared against its ratio scale.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.data.spectrum.processing.RegionDeletion;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static bratenia.ccma.LibrarySpectra.add;
import static bratenia.ccma.LibrarySpectra.compound;
import static bratenia.ccma.LibrarySpectra.noise;
import static bratenia.ccma.LibrarySpectra.spectrum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reference peak, peak selection and the concentration bound on spectra made from the library.
 */
class BaselineAlgorithmsTest
{
    /** DSS (its reference peak at 0 ppm) and lactate, 3 Hz lines. */
    private static Spectrum withReference()
    {
        Spectrum s = spectrum(7200, 3.0);
        add(s, "DSS", 0.5, 0);
        add(s, "Lactate", 2.0, 0);
        noise(s, 0.2, 2);
        return s;
    }

    @Test
    void estimatePhaseFindsTheReferencePeaksCentreAndWidth()
    {
        Spectrum s = withReference();
        double zero = s.convert(Unit.PPM, Unit.PTS, 0.0);
        // The result is read as amplitude, centre and width at indices 0, 1 and 2. The rough
        // estimate must lie within half a point of the centre and within 20% of half the ratio
        // scale, so its width is a half-width.
        double[] peak = PhaseEstimator.estimatePhase(s, zero);
        assertEquals(zero, peak[1], 0.5);
        double halfWidth = s.getRatioScale() / 2;
        assertEquals(halfWidth, peak[2], 0.2 * halfWidth);
    }

    @Test
    void refinePhaseFitsTheReferencePeakFromARoughEstimateOrWithoutOneAroundItsCentre()
    {
        Spectrum s = withReference();
        double zero = s.convert(Unit.PPM, Unit.PTS, 0.0);
        // Starts from a poor guess: amplitude 100, centre 1.5 points off and twice the width. The
        // refined width is expected to be the full ratio scale, twice the half-width that
        // estimatePhase gives.
        double[] peak = PhaseEstimator.refinePhase(s, new double[] {100, zero + 1.5, 2 * s.getRatioScale()});
        // Expected amplitude is 9 × 0.5 × 100 = 450, within 2%, where 0.5 is the DSS amount added
        // in withReference.
        assertEquals(9 * 0.5 * 100, peak[0], 0.02 * peak[0]);
        assertEquals(zero, peak[1], 0.05);
        assertEquals(s.getRatioScale(), peak[2], 0.02 * peak[2]);
        // A null estimate must still reach the same centre within 0.05 points and the same width
        // within 2%.
        double[] fromCentre = PhaseEstimator.refinePhase(s, null);
        assertEquals(zero, fromCentre[1], 0.05);
        assertEquals(s.getRatioScale(), fromCentre[2], 0.02 * fromCentre[2]);
    }

    @Test
    void peakSelectorPicksTheClustersThatFitAndReportsFitQuality()
    {
        // 4.5 points per line width: the points follow the line shape closely enough between them
        Spectrum s = spectrum(7200, 4.0);
        add(s, "Lactate", 2.0, 0);
        Compound lactate = compound(s, "Lactate", 2.0);
        // Parameter 1 is set to 0.01 before selection. Only cluster index 0 may be picked, and
        // with no noise added both quality figures must read 100 within 0.1.
        lactate.set(1, ParameterValue.valueOf(0.01));
        assertEquals(Set.of(0), PeakSelector.findPeakIndices(lactate, s));
        double[] quality = PeakSelector.computeFitQuality(lactate, s);
        assertEquals(100, quality[0], 0.1);
        assertEquals(100, quality[1], 0.1);
    }

    @Test
    void phaseLimitCalculatorGivesAnUpperConcentrationBound()
    {
        Spectrum s = spectrum(7200, 2.0);
        add(s, "Creatinine", 2.0, 0.003);
        noise(s, 0.1, 3);
        Concentration bound = PhaseLimitCalculator.computeMaxPhaseError(s, compound(s, "Creatinine", 1.0));
        // Creatinine was added at 2.0, so its bound must be 2.0 within 0.05. Lactate was never
        // added, so its bound must come out below 0.05.
        assertEquals(2.0, bound.value(), 0.05);
        assertTrue(PhaseLimitCalculator.computeMaxPhaseError(s, compound(s, "Lactate", 1.0)).value() < 0.05);
    }

    @Test
    void phaseLimitCalculatorKeepsToItsOwnSpectrumWhileAnotherIsComputed()
    {
        Spectrum s = spectrum(7200, 2.0);
        add(s, "Creatinine", 2.0, 0.003);
        noise(s, 0.1, 3);
        // the same spectrum with creatinine's region deleted: no bound can be drawn there
        Spectrum deleted = new Spectrum(s);
        // The deleted range runs from 4.3 to 2.8 ppm, converted to points through the original
        // spectrum.
        deleted.getProcessingSteps().add(new RegionDeletion(new Range(s.convert(Unit.PPM, Unit.PTS, 4.3), s.convert(Unit.PPM, Unit.PTS, 2.8))));
        double[] other = new double[1];
        // the bound for the other spectrum is computed while this one's is under way, as from another thread
        Compound creatinine = new Compound(compound(s, "Creatinine", 1.0)) {
            // Lets only the first getProcessingMode call start the nested computation, so repeated
            // queries from the outer run do not repeat it.
            boolean started;

            @Override
            public ProcessingMode getProcessingMode()
            {
                if (!started) {
                    started = true;
                    // The nested call runs on the same thread while the outer one is under way. It
                    // uses a plain compound, so it never re-enters this override.
                    other[0] = PhaseLimitCalculator.computeMaxPhaseError(deleted, compound(deleted, "Creatinine", 1.0)).value();
                }
                return super.getProcessingMode();
            }
        };
        // The outer bound must still be 2.0, unaffected by the nested run, and the nested result
        // must be NaN because creatinine's region was deleted.
        assertEquals(2.0, PhaseLimitCalculator.computeMaxPhaseError(s, creatinine).value(), 0.05);
        assertTrue(Double.isNaN(other[0]));
    }
}
