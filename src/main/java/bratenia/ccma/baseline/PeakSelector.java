package bratenia.ccma.baseline;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.data.compound.ProcessingMode;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.fit.curve.model.Curve;
import bratenia.ccma.core.fit.curve.model.DataSignal;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.peak.LineShape;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.Range;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Find the best peaks to use in the baseline analysis.
 */
public final class PeakSelector {
    
    /**
    * Compute the indexes of the compound peaks that fit the spectrum well.
    * 
    * @param aCompound
    * @param aSpectrum
    * @return the indexes of the well fitting peaks, or an empty set
    */
    public static Set<Integer> findPeakIndices(Compound aCompound, Spectrum aSpectrum) {
        // Every rejected input returns this immutable empty set, so callers must not add to the
        // result.
        Set<Integer> res = Collections.emptySet();
        
        // Only peak-based compounds that have spectrum data are evaluated. Any other input yields
        // the empty set rather than an exception.
        if (aSpectrum == null || aSpectrum.getData() == null || aCompound == null 
                || aCompound.getProcessingMode() != ProcessingMode.PEAK_BASED) {
            return res;
        }
        
        BaselineModel baseline = new BaselineModel(aCompound, aSpectrum, null, false);
        // A flat baseline gives nothing to compare the signal against, so no peak is selected.
        if (baseline.isFlat()) {
            return res;
        }
            
        int peakCount = aCompound.getClusterCount();
        DataSignal signal = new DataSignal(aSpectrum.getData());
        
        // A tree set keeps the indexes in ascending order, for example {0, 2, 5}.
        Set<Integer> indices = Sets.newTreeSet();
        
        for (int ii = 0; ii < peakCount; ++ii) {
            if (isPeakSignificant(ii, baseline, signal, aCompound, aSpectrum)) {
                indices.add(ii);
            }
        }
        // An empty result is replaced by the shared immutable empty set, so every "no peak"
        // outcome looks the same.
        if(indices.isEmpty()) {
            return Collections.emptySet();
        }
        assert(indices.size() <= aCompound.getClusterCount());
        return indices;
    }
    
    /**
     * Determine whether the baseline closely follows the signal at the
     * positions of a peak.
     * 
     * @param aPeakIndex
     * @param aBaseline
     * @param aSignal
     * @param aCompound
     * @param aSpectrum
     * @return true if it is significant
     */
    private static boolean isPeakSignificant(int aPeakIndex, Curve aBaseline, Curve aSignal, 
            Compound aCompound, Spectrum aSpectrum) {
        
        int peakCount = aCompound.getPeakCount(aPeakIndex);
        // Each sub-peak contributes three samples: its center and half a width on either side. For
        // example, 4 sub-peaks give 12 samples.
        int peakArrayLen = peakCount * 3;
        double[] peakData = new double[peakArrayLen];
        
        boolean res = false;
        int counter = 0;
        double sum = 0;
        
        for (int ii = 0; ii < peakCount; ++ii) {
            
            // Despite its name, compPpm holds a position in points, which is the unit both curves
            // are sampled in.
            double compPpm = aSpectrum.convert(Unit.PPM, Unit.PTS, aCompound.getPpm(aPeakIndex, ii));
            
            double signalValue = aSignal.valueAt(compPpm);
            double curveValue = aBaseline.valueAt(compPpm);
            
            peakData[counter++] = Math.abs(signalValue - curveValue);
            
            // The overlap term is the smaller of the two values, floored at zero, so negative
            // regions never lower the sum.
            sum += Math.max(0, Math.min(curveValue, signalValue));
            
            double offsetWidth = aCompound.getWidth(aPeakIndex, ii) * aSpectrum.getRatioScale() / 2.0;
            double offsetPositiveActualValue = aBaseline.valueAt(compPpm + offsetWidth);    // curve point (baseline): value computed at a slightly shifted position
            double offsetPositiveIdealValue  = aSignal.valueAt(compPpm + offsetWidth);      // data point (signal): value found at a slightly shifted position
            
            peakData[counter++] = Math.abs(offsetPositiveIdealValue - offsetPositiveActualValue);
            sum += Math.max(0, Math.min(offsetPositiveActualValue, offsetPositiveIdealValue));
            
            double offsetNegativeActualValue = aBaseline.valueAt(compPpm - offsetWidth);
            double offsetNegativeIdealValue  = aSignal.valueAt(compPpm - offsetWidth);
            
            peakData[counter++] = Math.abs(offsetNegativeIdealValue - offsetNegativeActualValue);
            sum += Math.max(0, Math.min(offsetNegativeActualValue, offsetNegativeIdealValue));
            
        }
        // A cluster with no sub-peaks, or with no positive overlap, is never significant, and this
        // also avoids dividing by zero below.
        if(peakArrayLen > 0 && sum != 0) {
            // The mean overlap per sample normalizes the total mismatch, which must stay under 20%
            // of it. For example, overlaps 10, 10, 10 give a mean of 10; mismatches 0.5, 0.5, 0.5
            // sum to 1.5, giving 0.15, so the peak is significant. Because the total is compared
            // with a mean, more samples make the test stricter.
            double sumCurveSignal = sum / peakData.length;
            if (ArrayStats.sum(peakData) / sumCurveSignal < 0.2) {
                res = true;
            }
        }
        
        return res;
    }
    
    /**
     * Computes fit quality.  Computed as the maximum fit quality over all the
     * peaks in the compound.  The fit quality is reported two ways, as a
     * percentage of the total possible area, and as an area-qualified
     * correlation coefficient. Both range from 0 to 100, with 100 being
     * the best possible.   If a compound does not meet any of the criteria
     * of this method that makes it possible to compute the fit quality,
     * then returned values are 0.
     * 
     * @param compound
     * @param spectrum
     * @return fit quality as {weightedCorrelation, areaOverlap}
     */
    public static double[] computeFitQuality(Compound compound, Spectrum spectrum) {
        // Both values stay 0 when the compound is null or when no cluster yields a usable range.
        double[] result = new double[] {0, 0};

        if (compound == null) {
            return result;
        }

        // The spectrum must be non-null whenever the compound is.
        double intensityScale = spectrum.getMassScale();
        double hzPerPoint = spectrum.getRatioScale();
        double[] data = spectrum.getData();

        // Peaks with an intensity below the threshold are not considered.
        double lowThreshold = 1E-5 * intensityScale;
        // The maxima start at 0, so a cluster can only raise the reported values and a negative
        // overlap is never returned.
        double maxWeightedCorrelationR2 = 0;
        double maxOverlap = 0;
        for (int index = 0; index < compound.getClusterCount(); index++) {

            // These are to compute the peak used for fitting
            Range peakRange = null;
            List<PhasePoint> peaks = new ArrayList<>();
            
            for (int subIndex = 0,
                    n = compound.getPeakCount(index); 
                    subIndex < n; 
                    subIndex++) {
                
                double intensity = compound.getIntensity(index, subIndex)*intensityScale;
                
                // Skip peaks with intensity less than the threshold
                if (intensity < lowThreshold) continue;
                
                double widthHz = compound.getWidth(index, subIndex)*hzPerPoint;
                double ppm = spectrum.convert(Unit.PPM, Unit.PTS, compound.getPpm(index, subIndex));
                
                // create a range that approximates the effective width that
                // this peak could contribute to a fit
                Range range = LineShape.trace(ppm, widthHz, 0.85);
                
                // The range covers all accepted sub-peaks of the cluster; sub-peaks skipped by the
                // threshold do not widen it.
                peakRange = (peakRange == null? range : peakRange.union(range));
                peaks.add(PhasePoint.of(intensity, ppm, widthHz));
            }
            
            // can't do quality of fit if there are no peaks
            if (peakRange == null) continue;
            
            // The range is clipped to valid point indexes so the loops below stay inside data and
            // model.
            Range effectiveRange = peakRange.intersect(new Range(0, spectrum.getSize()-1));
            
            // the peaks lie outside the spectrum
            if (effectiveRange == null) continue;
            
            for (int ii = effectiveRange.toIndexSet().getLower(); ii <= effectiveRange.toIndexSet().getUpper(); ii++) {
            }
            
            // create the model for this compound
            double[] model = new double[spectrum.getSize()];
            PhasePoint[] peaksArray = new PhasePoint[peaks.size()];
            
            peaks.toArray(peaksArray);
            
            BaselineFitter peakModel = new BaselineFitter(peaksArray);
            // The model array has the size of the spectrum, so model[ii] and data[ii] refer to the
            // same point.
            peakModel.render(false, new double[][]{model});
            
            double dot = 0;
            double modelDot = 0;
            double dataDot = 0;
            double sumOfMaximums = 0;
            double sumOfMinimums = 0;
            for (int ii = effectiveRange.toIndexSet().getLower(); 
                 ii <= effectiveRange.toIndexSet().getUpper();
                 ii++) {
                dot += (model[ii]*data[ii]);
                modelDot += (model[ii]*model[ii]);
                dataDot += (data[ii]*data[ii]);
                sumOfMaximums += Math.max(model[ii], data[ii]);
                sumOfMinimums += Math.min(model[ii], data[ii]);
            }
            
            // remember, even if we can't fit correlation, the area portion
            // of the result may still be meaningful...
            double r2 = dot*dot/modelDot/dataDot*100;
            // This is the squared cosine between model and data, times 100. A model proportional
            // to the data scores 100.
            maxWeightedCorrelationR2 = Math.max(maxWeightedCorrelationR2, r2);
            // Example: model 2 and data 3 at a single point give min 2 over max 3, which is 66.7.
            maxOverlap = Math.max(maxOverlap, sumOfMinimums/sumOfMaximums*100);
        }
        
        result[0] = maxWeightedCorrelationR2;
        result[1] = maxOverlap;
        
        return result;
    }
}
