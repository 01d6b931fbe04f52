package bratenia.ccma.baseline;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.ccma.peak.WidthCalculator;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.model.PhaseModel;
import bratenia.ccma.core.model.PhaseParameter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.engine.refine.PhaseRefiner;
import bratenia.utils.logging.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Interval;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Determines the reference peak parameters of a spectrum.
 */
public final class PhaseEstimator {
    
    /**
     * One search range reaches from 9.95 toward positive infinity, the other from 0.06 toward
     * negative infinity.
     */
    private static final Range UPPER_RANGE = new Range(Double.POSITIVE_INFINITY, 9.95);
    private static final Range LOWER_RANGE = new Range(0.06, Double.NEGATIVE_INFINITY);
    /**
     * This range is scaled by the spectrum ratio scale before fitted widths are checked against
     * it.
     */
    private static final Range FIT_RANGE = new Range(0.2, 8.0);    // relative to width
    
    /**
     * Return whether the phase value lies in one of the search ranges and the
     * model is not fixed.
     * 
     * @param aModel
     * @return true if the peak can be searched for directly
     */
    public static final boolean isPhaseValid(PhaseModel aModel) {
        // A null model throws NullPointerException.
        Preconditions.checkNotNull(aModel);
        boolean isGoodUpper = UPPER_RANGE.contains(aModel.get(PhaseParameter.PHASE));
        boolean isGoodLower = LOWER_RANGE.contains(aModel.get(PhaseParameter.PHASE));
        // A fixed model is never searched directly, even when its phase lies in a search range.
        return (isGoodUpper || isGoodLower) && !aModel.isFixed();
    }
    
    /**
     * Estimate the reference peak of the spectrum.
     * 
     * @param spectrum
     * @param zeroHint position hint in points
     * @return the peak parameters, or null if not found
     */
    public static final double[] estimatePhase(Spectrum spectrum, double zeroHint) {
        double[] res = null;
        
        if(isPhaseValid(spectrum.getPhase().getModel())) { // search the scan window directly
            res = searchPhase(spectrum, zeroHint);
            
            if (res != null) {
                // Amplitude, center and width are clamped to the configured limits. The center
                // limits are converted from ppm and the width limits from Hz, so all three are in
                // points like res.
                res[0] = AppConfig.amplitudeRange.clamp(res[0]);
                res[1] = spectrum.convertRange(Unit.PPM, Unit.PTS, AppConfig.phasePpmRange).clamp(res[1]);
                double sp = spectrum.convertWidth(Unit.HZ, Unit.PTS, AppConfig.zeroHzRange.getLower());
                double ep = spectrum.convertWidth(Unit.HZ, Unit.PTS, AppConfig.zeroHzRange.getUpper());
                res[2] = new Range(sp, ep).clamp(res[2]);
            } else { // if we could not find a suitable candidate, we try again with the current calibration
                // A return of 0 is treated as having no calibration, so no second search is
                // attempted.
                final double altZeroHzHint = spectrum.findZeroHz(0);
                if(altZeroHzHint != 0) {
                    Log.log("could not find the CSI, trying with the current calibration");
                    Log.log("altZeroHzHint " + altZeroHzHint);
                    res = searchPhase(spectrum, altZeroHzHint);
                    if (res != null) {
                        Log.log("........ success !");
                        res[0] = AppConfig.amplitudeRange.clamp(res[0]);
                        res[1] = spectrum.convertRange(Unit.PPM, Unit.PTS, AppConfig.phasePpmRange).clamp(res[1]);
                        double sp = spectrum.convertWidth(Unit.HZ, Unit.PTS, AppConfig.zeroHzRange.getLower());
                        double ep = spectrum.convertWidth(Unit.HZ, Unit.PTS, AppConfig.zeroHzRange.getUpper());
                        res[2] = new Range(sp, ep).clamp(res[2]);
                    }
                }
            }
        } else { // otherwise, fall back to a least-squares fit
            Log.log("optimization with Least Squares");
            // A null estimate makes the fit start from the phase center.
            res = refinePhase(spectrum, null);
                Log.log("least square fiiting ended up with aPts=" + res[0] + " cPts=" + res[1] + " wPts= " + res[2]);
                double noise = PeakAnalysis.estimateNoise(spectrum, 512);
                // A fit is rejected unless its amplitude exceeds twice the noise and its width
                // lies in the scaled FIT_RANGE. For example, noise 5 requires an amplitude above
                // 10.
                double minAmp = 2 * noise; // criterion set proportionally to noise
                final Range allowed = FIT_RANGE.scale(spectrum.getRatioScale());
                if(res[0] <= minAmp || res[0] <= 0 || !allowed.contains(res[2])) {
                    res = null;
                }
        }
        return res;
    }
    

    
    /**
     * Perform a non-linear fit to a single peak in the passed spectrum.
     * We return the CSI parameters that seem best fit the data
     * @param spectrum
     * @param estimate
     * @return CSI parameters [ 0 = amplitude, 1 = center, 2 = width]
     */
    public static final double[] refinePhase(Spectrum spectrum, double[] estimate) {
        double[] res = new double[3];
        
        // determine best range to use for fitting
        if (spectrum.getPhase().isEmpty()) {
            throw new IllegalStateException();
        }
        double estimateCenter = (estimate == null ? spectrum.convert(Unit.PPM, Unit.PTS, spectrum.getPhase().getCenterPpm()) : estimate[1]); //0: amplitude; 1: center; 2: width
        // The window spans 4 ratio scales on each side. For example, a ratio scale of 2 gives ±8
        // points around the center.
        double halfWidthPts = 4 * spectrum.getRatioScale();
        Range tentativeFittingRangePts = new Range(estimateCenter - halfWidthPts, estimateCenter + halfWidthPts);
        Log.log("tentativeFittingRangePts " + tentativeFittingRangePts.toString());
        Range fittingRangePpm = PeakAnalysis.convertRange(tentativeFittingRangePts, Unit.PTS, Unit.PPM, spectrum);
        Log.log("tentativeFittingRangePPM " + fittingRangePpm.toString());
        
        // restrict the range to the extent of the spectrum
        double spectrumStartPpm = spectrum.toPpm(0);
        double spectrumEndPpm = spectrum.toPpm(spectrum.getSize() -1 );
        Range fullSpectrumRangePpm = new Range(spectrumStartPpm, spectrumEndPpm);
        Log.log("fullSpectrumRangePPM =" + fullSpectrumRangePpm.toString());
        // The fit range is limited to the ppm extent of the spectrum, so fitting never reads past
        // the data.
        Range fitRangePpm = fullSpectrumRangePpm.intersect(fittingRangePpm);
        Log.log("fitRangePpm =" + fitRangePpm.toString());
        
        // The refiner works on a copy, so the spectrum's own array is not changed through it.
        double[] data = spectrum.getData().clone();
        
        // determine best amplitude
        double peakPoint = 0;
        for (Integer pointInPeak : PeakAnalysis.convertRange(fitRangePpm, Unit.PPM, Unit.PTS, spectrum).toIndexSet()) {
            peakPoint = Math.max(peakPoint, data[pointInPeak]);
        }
        // The starting amplitude is the window maximum, floored at 0 by its initial value, and
        // never lower than the estimate's amplitude.
        peakPoint = (estimate == null ? peakPoint : Math.max(peakPoint, estimate[0]));
        
        // create peak
        List<PhasePoint> lastResults = Lists.newArrayList();
        // Without an estimate, the starting width is 1.5 ratio scales.
        lastResults.add(estimate == null ? PhasePoint.of(peakPoint, estimateCenter, 1.5 * spectrum.getRatioScale()) 
                                         :PhasePoint.of(peakPoint, estimateCenter, estimate[2]));
        
        boolean continueFitting = true;
        int loopIndex = 1;
        List<PhasePoint> results = Lists.newArrayList();
        
        // At most 14 passes run, since loopIndex starts at 1. The first null result stops the loop
        // and keeps the previous pass.
        while (continueFitting && loopIndex < 15) {
            Log.log("======================== loop = " + loopIndex + " ===================");
            results = PhaseRefiner.refine(spectrum, data, fitRangePpm, lastResults, null, null);
            // analyze results to determine whether or not to continue
            continueFitting = (results != null);
            if (continueFitting) {
                lastResults.clear();
                lastResults.addAll(results);
            }
            
            loopIndex++;
        }
        // If every pass fails, the starting peak guess is returned unchanged.
        res[0] = lastResults.get(0).amplitude;
        res[1] = lastResults.get(0).center;
        res[2] = lastResults.get(0).width;
        return res;
    }
    
    
    /**
     * Searches the scan window next to the reference position for a prominent peak.
     * @param aSpectrum
     * @param zeroHzHint reference position in points, or NaN/infinite to compute it
     * @return the selected peak, or null if none was found
     */
    private static double[] searchPhase(Spectrum aSpectrum, double zeroHzHint) {
        Preconditions.checkNotNull(aSpectrum);
        Preconditions.checkNotNull(aSpectrum.getData());
        
        double zeroPpm = 4.78;
        double windowDistance = 0.32;
        double negligibleSignalProportion = 0.2;
        double noiseMultiplier = 40.0;
        
        PhaseModel currentModel = aSpectrum.getPhase().getModel();
        double c = currentModel.get(PhaseParameter.PHASE);
        boolean isGoodUpper = UPPER_RANGE.contains(c);
        // The caller must only get here when isPhaseValid holds for the current model.
        assert(isGoodUpper || LOWER_RANGE.contains(c));
        
        double scale = aSpectrum.getFrequency();
        double sampleRate = aSpectrum.getSweepWidth();
        
        double[] data = aSpectrum.getData();
        
        // Flipping below works on this copy, so the spectrum data keeps its sign.
        double[] copy = new double[data.length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        int size = (copy == null ? 0 : copy.length);
        
        // reference position in points
        double zeroLocPts;
        // A NaN or infinite hint means the reference position is derived from the frequency and
        // sweep width instead.
        if (Double.isNaN(zeroHzHint) || Double.isInfinite(zeroHzHint)) {
            zeroLocPts = WidthCalculator.interpolate(zeroPpm, size / 2, size, sampleRate, scale);
            Log.log("zeroHzHint not passed, zeroLocPts= " + zeroLocPts + "\n");
        } else {
            zeroLocPts = zeroHzHint;
            Log.log("zeroHzHint passed, zeroLocPts= " + zeroLocPts + "\n");
        }
        
        Range offsets = (isGoodUpper ? UPPER_RANGE.extend(-windowDistance, 0) : LOWER_RANGE.extend(0, windowDistance));
        
        double pointsPerHz = size / sampleRate;
        // This gives points per ppm. Example: size 1000, sweep width 5000 and frequency 500 give
        // 0.2 points per Hz times 500, which is 100 points per ppm, so 0.32 ppm spans 32 points.
        double verticalScale = pointsPerHz * scale;
        // Offsets are subtracted, so the larger offset sets the lower index. The start is kept at
        // 2 or more and the end at size-1 or less.
        int startPtInc = (int)Math.max(2, zeroLocPts - offsets.getUpper() * verticalScale);
        int endPtInc = (int)Math.min(size - 1, zeroLocPts - offsets.getLower() * verticalScale);
        Interval intersectedScanRange = Interval.intersection(new IndexSet(startPtInc, endPtInc), new IndexSet(0, size - 1));
        IndexSet scanRange = intersectedScanRange.toIndexSet();
        Log.log("scanRangePts is= " + scanRange);
        // 3. get the min, max and the sum of values in that window.
        double sum = 0;
        double valueLow = copy[scanRange.getLower()];
        double valueHigh = valueLow;
        Log.log("scan range is " + scanRange.describe());

        for(int i = scanRange.getLower(); i <= scanRange.getUpper(); ++i) {
            sum += copy[i];
            valueLow = Math.min(valueLow, copy[i] );
            valueHigh = Math.max(valueHigh, copy[i] );
        }
        double avg = sum / scanRange.size();
        
        // 4. if the min raw is farther the average than the max raw, 
        //    we flip the data upside down
        if(Math.abs(valueLow - avg) > (valueHigh - avg)) {
            Log.log("upside down");
            for(int i = 0; i < copy.length; ++i) {
                copy[i] = copy[i] * -1;
            }
        } else {
            Log.log("upright");
        }
        
        // 5. search for the prominent peaks within the window, above the critical noise level
        Range maxInRange = ArrayStats.maxInRange(copy, scanRange.getLower().intValue(), scanRange.getUpper().intValue());
        double noiseMax = maxInRange.getUpper();
        // The threshold is the larger of 40 times the noise deviation and 20% of the window
        // maximum.
        double criticalNoiseLevel = Math.max(PeakAnalysis.noiseStd(aSpectrum) * noiseMultiplier, noiseMax * negligibleSignalProportion);
        boolean includePartialPoints = true;
        boolean includeBorderPointsWhenPicking = true;
        List<double[]> descList = PeakAnalysis.findProminentPeaks(copy, sampleRate, scale, zeroLocPts, offsets, 20, criticalNoiseLevel, includePartialPoints, includeBorderPointsWhenPicking);
        // 6. take the first candidate for the upper range, the last one otherwise
        double[] res = null;
        if(!descList.isEmpty()) {
            // Candidates are sorted by the integer part of their center. The sort is stable, so
            // centers within the same point keep their order. The upper range takes the lowest
            // center and the lower range takes the highest.
            Collections.sort(descList, (o1, o2) -> (int)o1[1] - (int)o2[1]);
            if(isGoodUpper) {
                res = descList.get(0); // take the first element
            } else {
                res = descList.get(descList.size() - 1); // take the last element
            }
        }
        return res;
    }
    
    /**
     * Compute initial amplitude, center and width for the reference peak.
     * 
     * @param spectrum
     * @param amplitudeIsRatio
     * @return array of doubles [ 0 = amplitude, 1 = center in points, 2 = width]
     */
    public static final double[] computeInitialPhase(Spectrum spectrum, boolean amplitudeIsRatio) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getData());
        
        double c = 4.78;
        double n = 1.0;
        double p = 0.1;
        
        PhaseModel model = spectrum.getPhase().getModel();
        PhaseParameter ph = PhaseParameter.PHASE;
        double scale = spectrum.getScale();
        Concentration concentration = spectrum.getPhase().getConcentration();

        // The center starts at mid-spectrum, shifted by the distance between c and the model phase
        // times the scale.
        double centerPts = spectrum.getSize() / 2.0 + ((c - model.get(ph)) * spectrum.getScale());
        double widthNeg = n * spectrum.getRatioScale() * model.widthFactor(ph, scale, spectrum.getRatioScale(), n * spectrum.getRatioScale());

        double noiseLevel = estimateNoise(spectrum);
        double amplitude;
        if (amplitudeIsRatio) {
            // estimateNoise never returns zero or a negative value, so the logarithm below is
            // defined.
            assert (noiseLevel > 0.0);
            int order = (int)Math.floor(Math.log10(noiseLevel) / 2.0);
            // Example: noise 2500 gives log10 of 3.4, which is 1.7 after halving, floor 1, so a
            // factor of 100. Noise 0.5 gives floor(-0.15), which is -1, so a factor of 0.01.
            double cPPM = Math.pow(100.0, order);
            double csiAmp = model.baseSizeFactor(ph, scale, concentration);
            amplitude = cPPM * csiAmp;
        } else {
            double noiseRatio = p;
            amplitude = noiseRatio * noiseLevel;
        }
        
        return new double[] { amplitude, centerPts, widthNeg };
    }
    
    /**
     * Estimate the noise as the largest magnitude outside the central region of the data.
     */
    private static double estimateNoise(Spectrum aSpectrum) {
        Preconditions.checkNotNull(aSpectrum);
        Preconditions.checkNotNull(aSpectrum.getData());
        
        final double ptsToErase = 100.0;
        double[] data = aSpectrum.getData().clone();
        
        // Example: ratio scale 2 and 4096 points blank indexes 1848 to 2247. The stop index is
        // exclusive, and both ends are clamped to the index range.
        int numPtsToErase = (int)(aSpectrum.getRatioScale() * ptsToErase);
        int center = data.length / 2;
        
        IndexSet indexRange = aSpectrum.getIndexRange();
        int startIndex = indexRange.clamp(center - numPtsToErase);
        int stopIndex = indexRange.clamp(center + numPtsToErase);
        for (int index = startIndex; index < stopIndex; ++index) {
            data[index] = 0;
        }
        
        Range noiseRange = ArrayStats.minMax(data);
        // Returns the largest positive value, otherwise the magnitude of the most negative value,
        // otherwise 1 when all remaining data is zero.
        if(noiseRange.getUpper() > 0)
            return noiseRange.getUpper();
        else if(noiseRange.getLower() < 0)
            return Math.abs(noiseRange.getLower());
        else
            return 1;
    }
    
}
