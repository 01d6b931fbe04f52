package bratenia.ccma.baseline;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.peak.PeakRange;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Computes the maximum phase error allowed for a compound.
 * 
 * External clients of this class should call computeMaxPhaseError.
 */
public final class PhaseLimitCalculator {
    
    /**
    * Compute the maximum phase error allowed for this compound.  Return
     * Concentration.NONE if a max phase error cannot be calculated.
     *
     * @param  aSpectrum spectrum to check
     * @param  aCompound compound to check
     * @return phase error
    */
    public static final Concentration computeMaxPhaseError(Spectrum aSpectrum, Compound aCompound) {
        UiThread.check(false);
        
        Preconditions.checkNotNull(aCompound);
        Preconditions.checkNotNull(aSpectrum);
        
        // Peak width ranges are gathered before the mode check and are used only for peak-based
        // compounds.
        Collection<Range> peakRanges = PeakAnalysis.peakWidthRanges(aSpectrum);   // peak width ranges of this spectrum
        Concentration concentration = Concentration.NONE;
        
        // Compounds that are not peak-based always yield Concentration.NONE.
        if (aCompound.getProcessingMode() != ProcessingMode.PEAK_BASED) {
            return concentration;
        }
        
        Compound compound = new Compound(aCompound);
        Concentration compConc = compound.getConcentration();
        compound.setConcentration(compConc);

        BaselineModel baseline = new BaselineModel(compound, aSpectrum, null, false);
        
        // A single threshold from the strongest baseline value applies to every cluster.
        double threshold = computeNoiseThreshold(aSpectrum, compound, baseline);
        double noiseLevelPercent = Double.POSITIVE_INFINITY;
        int compoundSize = compound.getClusterCount();
        
        for (int ii = 0; ii < compoundSize; ++ii) {
            double peakLimitPct = computeBoundaryLimit(aSpectrum, compound, baseline, ii, threshold, peakRanges);
            // A single cluster with no attainable limit makes the whole result NONE.
            if (peakLimitPct == -1) {
                noiseLevelPercent = -1;
                break;
            } else if (peakLimitPct != Double.POSITIVE_INFINITY && peakLimitPct >= 0) {
                // negative limits are ignored
                noiseLevelPercent = Math.min(noiseLevelPercent, peakLimitPct);
            }
        }
        
        // Only a finite, non-negative minimum becomes a concentration. If every cluster is
        // unlimited, NONE is returned.
        if(noiseLevelPercent != -1 && (!Double.isInfinite(noiseLevelPercent)) && noiseLevelPercent >= 0) {
            concentration = Concentration.of(noiseLevelPercent);
        }
        
        return concentration;
    }
    
    
    /**
     * Compute the concentration at which a boundary couldn't be drawn.
     * 
     * @param aSpectrum
     *            the spectrum
     * @param aCompound
     *            the compound
     * @param aBaseline
     *            the baseline fit of the compound
     * @param aPeakIndex
     *            the compound peak index
     * @param aBoundaryNoiseLevel
     *            the noise level for boundaries (see computeNoiseThreshold)
     * @param aPeakRanges
     *            the peak width ranges of the spectrum
     * @return concentration amount, or -1 if no such concentration could ever
     *         be found, or Double.POSITIVE_INFINITY if the concentration does
     *         not limit the phase error.
     */
    private static double computeBoundaryLimit(Spectrum aSpectrum, Compound aCompound,
                                               BaselineModel aBaseline, int aPeakIndex,
                                               double aBoundaryNoiseLevel, Collection<Range> aPeakRanges) {

        // An index at or above the cluster count throws; negative indexes are not rejected here.
        if (aSpectrum == null || aCompound == null || aBaseline == null || aPeakIndex >= aCompound.getClusterCount()) {
            throw new IllegalArgumentException();
        }
        
        double boundarySum = -1;

        // The sorted set drops duplicate positions and orders them ascending.
        SortedSet<Double> set = Sets.newTreeSet();
        //Collect all the peak positions for the given peak
        for (int ii = 0, iiCount = aCompound.getPeakCount(aPeakIndex); ii < iiCount; ++ii) {
            
            double ppm = aCompound.getPpm(aPeakIndex, ii);
            double ptss = aSpectrum.convert(Unit.PPM, Unit.PTS, ppm);
            
            // Keep only points above the noise threshold.
            if (aBaseline.valueAt(ptss) > aBoundaryNoiseLevel) {
                set.add(ptss);
            }
        }
        
        int[] peakPositions = new int[set.size()];
        double[] curveHeight = new double[set.size()];
        
        int position = 0;
        for (Iterator<Double> it = set.iterator(); it.hasNext(); ++position) {
            Double pts = it.next();
            peakPositions[position] = (int)Math.round(pts);
            // The height is read again at the rounded position, so it can differ from the value
            // that passed the threshold.
            curveHeight[position] = aBaseline.valueAt(peakPositions[position]);
        }
        
        Range peakRange = PeakRange.getRange(aCompound, aPeakIndex);
        
        boolean blockedByOverlap = false;
        
        for (Range range : aPeakRanges) {
            if (range.intersects(peakRange)) {
                blockedByOverlap = true;
                break;
            }
        }
        
        // A cluster overlapping any spectrum peak range does not limit the phase error.
        if (blockedByOverlap) {
            return Double.POSITIVE_INFINITY;
        }
        
        Range limitedSliderRangePts = new Range(aSpectrum.convert(Unit.PPM, Unit.PTS, peakRange.getUpper()), 
                                                aSpectrum.convert(Unit.PPM, Unit.PTS, peakRange.getLower()));
        
        // A slide range wider than the whole spectrum counts as unusable and leads to -1.
        if (limitedSliderRangePts.width() > aSpectrum.getSize()) {
            limitedSliderRangePts = Range.EMPTY;
        }
        if (limitedSliderRangePts.isEmpty()) {
            boundarySum = -1;
        }
        else if (peakPositions.length == 0) {
            boundarySum = Double.POSITIVE_INFINITY;
        }
        else {
            double[] data = aSpectrum.getData();
            IndexSet dataIndices = new IndexSet(0, data.length - 1);
            
            double centerPts = aSpectrum.convert(Unit.PPM, Unit.PTS, aCompound.getClusterPosition(aPeakIndex));
            // Example: a slide range of 100 to 140 points around a center at 120 allows shifts
            // from -20 to +20.
            int maxSlideLeft = (int)Math.round(limitedSliderRangePts.getLower() - centerPts);
            int maxSlideRight = (int)Math.round(limitedSliderRangePts.getUpper() - centerPts);
            // dataLow starts at 0, so it is the window minimum only when that minimum is negative.
            // Subtracting it lifts negative data to zero. highIndex is exclusive.
            double dataLow = 0;
            int lowIndex = dataIndices.clamp(limitedSliderRangePts.getLower().intValue());
            int highIndex = dataIndices.clamp(limitedSliderRangePts.getUpper().intValue());
            for (int kk = lowIndex; kk < highIndex; ++kk) {
                if (data[kk] < dataLow) {
                    dataLow = data[kk];
                }
            }
            
            for (int offset = maxSlideLeft; offset <= maxSlideRight; ++offset) {
                // For each shift, the weakest ratio of lifted data to baseline height over all
                // positions is kept. Example: heights 10 and 20 against lifted data 5 and 4 give
                // 0.5 and 0.2, so 0.2.
                double nextBoundarySum = Double.POSITIVE_INFINITY;
                
                for (int ii = 0; ii < peakPositions.length; ++ii) {
                    int position2 = peakPositions[ii] + offset;
                    if (dataIndices.contains(position2) && curveHeight[ii] > 0) {
                        double stepSum = Math.max(data[position2] - dataLow, 0) / curveHeight[ii];
                        if (stepSum < nextBoundarySum) {
                            nextBoundarySum = stepSum;
                        }
                    }
                }
                
                // Shifts that put every position outside the data are ignored. The largest ratio
                // over all shifts wins, and any ratio replaces the initial -1.
                if(!Double.isInfinite(nextBoundarySum) && nextBoundarySum > boundarySum ) {
                    boundarySum = nextBoundarySum;
                }
            }
        }
        
        if (boundarySum == -1) {
            return -1;
        } else if (boundarySum == Double.POSITIVE_INFINITY) {
            return boundarySum;
        }
        
        Concentration peakConcentration = aCompound.getConcentration();
        
        // Without a concentration the ratio cannot be turned into an amount.
        if (peakConcentration.isUnset()) {
            return -1;
        }
        
        // Example: concentration 5 and ratio 0.2 give 1.
        return peakConcentration.value() * boundarySum;
    }

    /**
     * Get the noise level at which boundary points will be excluded.
     * This is a fraction of the largest baseline value found at the
     * compound's peak positions.
     * 
     * @param aSpectrum
     *            the data
     * @param aCompound
     *            the compound
     * @param aBaseline
     *            the baseline fit of the compound
     * @return noise threshold in absolute intensity
     */
    private static double computeNoiseThreshold(Spectrum aSpectrum, Compound aCompound,
                                                BaselineModel aBaseline) {
        final double NOISE_SCALING_FACTOR = 0.01;
        double maxSignal = Double.NEGATIVE_INFINITY;
        
        
        for (int ii = 0; ii < aCompound.getClusterCount(); ++ii) {
            // Visit all the peaks for this index
            for (int jj = 0; jj < aCompound.getPeakCount(ii); jj++) {
                double ppm = aCompound.getPpm(ii, jj);
                double pts = aSpectrum.convert(Unit.PPM, Unit.PTS, ppm);
                double value = aBaseline.valueAt(pts);
                
                if (value > maxSignal) {
                    maxSignal = value;
                }
            }
        }
        
        // With no sub-peaks the threshold is 0, so any positive baseline value passes it.
        if (Double.isInfinite(maxSignal)) {
            return 0.0;
        }
        
        // Example: a strongest baseline value of 300 gives a threshold of 3.
        return maxSignal * NOISE_SCALING_FACTOR;
    }
}
