/*
 * Builds spectra from library compounds and checks the static helpers of PeakAnalysis. It covers
 * the noise estimate, peak picking (height, position and half width), the intensity ratio of two
 * spectra over chosen regions, and in-place differencing.
 */
package bratenia.ccma.peak;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.Range;

import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.List;

import static bratenia.ccma.LibrarySpectra.add;
import static bratenia.ccma.LibrarySpectra.noise;
import static bratenia.ccma.LibrarySpectra.spectrum;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Noise, peaks and intensity ratios of spectra made from the library.
 */
class PeakAnalysisTest
{
    @Test
    void noiseEstimateAndPeakPickingFindWhatWasPutIn()
    {
        Spectrum s = spectrum(7200, 2.0);
        add(s, "Creatinine", 2.0, 0);
        noise(s, 0.5, 1);
        // Noise of level 0.5 was added, so the estimate over 512-point stretches must land between
        // 0.45 and 0.55.
        assertEquals(0.5, PeakAnalysis.estimateNoise(s, 512), 0.05);

        // Each picked peak is an array: item 0 is the height, item 1 the position in points and
        // item 2 the half width in points, as the checks below read them.
        List<double[]> peaks = PeakAnalysis.findPeaks(s, new Range(2.5, 4.5), 5, 20, false, false);
        // Sorting by position in points puts the 4.050 ppm peak first, so points grow as ppm
        // falls.
        peaks.sort(Comparator.comparingDouble(p -> p[1]));
        assertEquals(2, peaks.size());
        // Half the 2.0 line width, scaled by 8192/7200 points per unit, gives about 1.138 points.
        double halfWidth = 2.0 / 2 * 8192 / 7200;
        double[] ppm = {4.050, 3.039}, protons = {2, 3};
        for (int i = 0; i < 2; i++) {
            assertEquals(s.convert(Unit.PPM, Unit.PTS, ppm[i]), peaks.get(i)[1], 0.5);
            // For the two protons at 4.050 ppm this is 2 * 2.0 * 100 / π / 1.138, about 111.9; the
            // picked height may then lie anywhere from 80 to 100 percent of it.
            double apex = protons[i] * 2.0 * 100 / Math.PI / halfWidth;
            assertEquals(0.9 * apex, peaks.get(i)[0], 0.1 * apex);
            assertEquals(halfWidth, peaks.get(i)[2], 0.25 * halfWidth);
        }
    }

    @Test
    void signalRatioAveragesOverTheIncludedMinusTheExcludedRegions()
    {
        Spectrum a = spectrum(7200, 2.0), b = spectrum(7200, 2.0);
        add(a, "Creatinine", 4.0, 0);
        add(a, "Lactate", 2.0, 0);
        add(a, "Alanine", 3.0, 0);
        add(b, "Creatinine", 2.0, 0);
        add(b, "Lactate", 1.0, 0);
        // Creatinine and lactate are each twice as strong in a as in b, so with the excluded
        // regions cut out of the included one the ratio should come to 2.
        Range[] included = {new Range(1.0, 4.5)}, excluded = {new Range(1.40, 1.55), new Range(3.70, 3.85)};
        // alanine adds 40 % to a in the included regions; only its far tails are left outside the excluded ones
        assertEquals(2.0, PeakAnalysis.signalRatio(a, b, included, excluded), 0.02);
    }

    @Test
    void differentiateGivesTheDifferenceToTheNextPointForAllButTheLast()
    {
        double[] data = {0, 1, 4, 9, 16};
        PeakAnalysis.differentiate(data);
        // Each item but the last becomes the next item minus itself: 1-0, 4-1, 9-4, 16-9. The last
        // has no next item and keeps its 16.
        assertArrayEquals(new double[] {1, 3, 5, 7, 16}, data);
    }
}
