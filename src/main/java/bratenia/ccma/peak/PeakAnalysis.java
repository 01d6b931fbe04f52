package bratenia.ccma.peak;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.core.data.spectrum.Region;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.data.spectrum.processing.ProcessingStep;
import bratenia.ccma.core.data.spectrum.processing.RegionDeletion;
import bratenia.ccma.core.data.spectrum.window.Windowing;
import bratenia.ccma.core.units.Unit;
import bratenia.utils.RegionParser;
import bratenia.utils.logging.Log;
import bratenia.utils.math.NumUtil;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;
import bratenia.utils.range.Ranges;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Provides utility methods for finding peaks, etc.
 */
public final class PeakAnalysis {

	/**
	 * Returns the smallest interval between the minimum and maximum values in
	 * the specified range of the array.
	 * 
	 * @param intensities input array.
	 * @param startPt index of first point to search, or -1 together with endPt for the whole array.
	 * @param endPt index of last point to search, or -1 together with startPt for the whole array.
	 * @return range between min and max of the specified values.
	 */
   public static final Range valueRange(final double[] intensities, final int startPt, final int endPt) {
		// argument cannot be null, must be non-zero-sized,
		// and endPt must be >= startPt
		Preconditions.checkArgument(intensities != null);
		Preconditions.checkArgument(intensities.length != 0);
		Preconditions.checkArgument(endPt >= startPt);
		int start;
		int end;
		// Only the exact pair (-1, -1) selects the whole array; any other values are used directly
		// as inclusive indices.
		if ((startPt == -1) && (endPt == -1)) {
			start = 0;
			end = intensities.length - 1;
		} else {
			start = startPt;
			end = endPt;
		}
		double minimum;
		double maximum;
		// Both extremes start at the first point, so a one-point range yields a Range whose lower
		// and upper are equal.
		minimum = intensities[start];
		maximum = intensities[start];
		// The loop starts one past start because that point already seeded minimum and maximum.
		for (int i = start + 1; i <= end; i++) {
			minimum = Math.min(minimum, intensities[i]);
			maximum = Math.max(maximum, intensities[i]);
		}
		return new Range(minimum, maximum);
	}

   	/**
   	 * Returns the 'size' (area) of the profile in a specified region of the array
   	 * of intensities.
   	 * 
   	 * @param intensities array of intensity values in the real spectrum.
   	 * @param ppmRange range of interest; if null, the whole profile is used.
   	 * @return size of profile.
   	 */
   public static final double profileArea(final double[] intensities, Range ppmRange) {
		// argument cannot be null or empty
		if ((intensities == null) || (intensities.length == 0)) {
			throw new IllegalArgumentException();
		}
		// by default, size is computed over the entire profile
		Range defaultRange = Range.UNIT;
		// A null range falls back to Range.UNIT.
		if (ppmRange == null) {
			ppmRange = defaultRange;
		}
		// if ppmRange has zero width, return 0.0
		if (ppmRange.width() == 0.0) { return 0.0; }
		// convert ppmRange to fractional positions in the array.
		// The size is the sum of the trapezoidal areas between consecutive
		// integer points, plus the partial trapezoids from the lower fractional
		// position to the first integer point and from the last integer point
		// to the upper fractional position. If there is no integer point inside
		// the range, a single trapezoid spans the two fractional positions.
		Range tempRange = new Range(0.0, intensities.length);
		double lowerPointPosition = tempRange.interpolate(ppmRange.getLower());
		double upperPointPosition = tempRange.interpolate(ppmRange.getUpper());
		// Example with positions 2.3 and 5.6: lowerIntegerPoint is 3 and upperIntegerPoint is 5,
		// the loop adds the full trapezoids 3-4 and 4-5, partialLeft is 0.7 and partialRight is
		// 0.6.
		int lowerIntegerPoint = (int)Math.ceil(lowerPointPosition);
		int upperIntegerPoint = (int)Math.floor(upperPointPosition);
		// True when both positions lie between the same two integers, e.g. 2.3 and 2.8 give ceil 3
		// above floor 2; only the single-trapezoid branch at the end then adds area.
		boolean onlyPartialRegion = (lowerIntegerPoint > upperIntegerPoint);
		double result = 0.0;
		int lastPoint = (intensities.length - 1);
		for (int k = lowerIntegerPoint; k < upperIntegerPoint; k++) {
			// When k is the last index there is no k+1, so the segment is held flat at
			// intensities[k].
			double intensity = ((k >= lastPoint) ? intensities[k] : intensities[k+1]);
			result += trapezoidArea(k, intensities[k], (k+1), intensity);
		}
		// compute partial area to next integer point
		double partialLeft = lowerIntegerPoint - lowerPointPosition;
		if ((partialLeft != 0.0) && ! onlyPartialRegion) {
			// fit a trapezoid to the partial region from the first partial point
			//   to the first integer point
			assert lowerIntegerPoint > 0;
			// pastEnd when lowerIntegerPoint equals intensities.length; there is no point at that
			// index, so the slope stays zero and the last value is used.
			boolean pastEnd = lowerIntegerPoint > (intensities.length - 1);
			// get the slope and y-intercept of a line fitting this sub-region.
			// Handle the special cases where we are floating past the last integer point.
			double slope = 0.0;
			if (! pastEnd) {
				slope = (intensities[lowerIntegerPoint] - intensities[lowerIntegerPoint-1]);
			}
			// The line passes through (lowerIntegerPoint-1, intensities[lowerIntegerPoint-1]);
			// evaluating it at partialX gives the interpolated left height.
			double yIntercept = intensities[lowerIntegerPoint-1] - slope * (lowerIntegerPoint - 1);
			// compute the area of trapezoid under this part of the profile
			double partialX = lowerIntegerPoint - partialLeft;
			double partialY = slope * partialX + yIntercept;
			// trapezoidArea takes the right x coordinate, not a length, so this is the integer
			// point itself.
			double width = lowerIntegerPoint;
			double rightHeight = (pastEnd ? intensities[lowerIntegerPoint-1] : intensities[lowerIntegerPoint]);
			result += trapezoidArea(partialX, partialY, width, rightHeight);
		}
		// compute partial area from the last integer point
		double partialRight = upperPointPosition - upperIntegerPoint;
		if (partialRight != 0.0 && ! onlyPartialRegion) {
			// append area of trapezoid from the last integer point
			//   to the last (partial) point.
			assert upperIntegerPoint < intensities.length;
			// When upperIntegerPoint is the last index there is no right neighbour, so the slope
			// is zero and the profile is held flat to the partial point.
			boolean pastEnd = upperIntegerPoint == (intensities.length - 1);
			// get the slope and y-intercept of a line fitting this sub-region.
			// If we are past the end, the slope is zero, since we assume flat line to
			//    last partial point.
			double slope = 0.0;
			if (! pastEnd) {
				slope = (intensities[upperIntegerPoint + 1] - intensities[upperIntegerPoint]);
			}
			double yIntercept = intensities[upperIntegerPoint] - slope * upperIntegerPoint;
			// compute the area of trapezoid under this part of the profile
			double partialY = intensities[upperIntegerPoint];
			double partialX = upperIntegerPoint + partialRight;
			double xLimit = partialX;
			double rightHeight = slope * xLimit + yIntercept;
			// As on the left side, this is the right x coordinate passed to trapezoidArea.
			double width = xLimit;
			result += trapezoidArea(upperIntegerPoint, partialY, width, rightHeight);
		}
		// if there were only a partial region, implement as a straight line from left to right
		if (onlyPartialRegion) {
			// There are no integer points, so there can be only partial areas, which we
			//    can process as one trapezoid.
			// We fit a line from the previous integer point to the next integer point
			assert result == 0.0  &&  (lowerIntegerPoint - upperIntegerPoint) == 1
				&& upperIntegerPoint < intensities.length
				&& lowerIntegerPoint <= intensities.length;
			// lowerIntegerPoint equal to intensities.length means both positions lie past the last
			// index; the slope is then zero and the height is the last value.
			boolean pastEnd = lowerIntegerPoint == intensities.length;
			// get the slope and y-intercept of a line fitting this sub-region.
			// Handle the special cases where we are floating past the last integer point.
			double slope = 0.0;
			if (! pastEnd) {
				slope = (intensities[lowerIntegerPoint] - intensities[upperIntegerPoint]);
			}
			double yIntercept = intensities[upperIntegerPoint] - slope * upperIntegerPoint;
			// Heights are read off the line through the two neighbouring integer points at each
			// fractional position.
			double leftHeight = slope * lowerPointPosition + yIntercept;
			double rightHeight = slope * upperPointPosition + yIntercept;
			result += trapezoidArea(lowerPointPosition, leftHeight, upperPointPosition, rightHeight);
		}
		return result;
	}

	// Returns the signed area between the x-axis and the line from (x1,y1) to (x2,y2).
	// If the line crosses the x-axis, the area is computed as two trapezoids.
   protected static final double trapezoidArea(double x1, double y1, double x2, double y2) {
		// Equal x values give zero area and also keep the crossing computation below from dividing
		// by zero.
		if (x1 == x2) { return 0.0; }
		// if the sides of the trapezoid cross the x-axis, break into 2 trapezoids
		if ((y1 > 0.0 && y2 < 0.0) || (y1 < 0.0 && y2 > 0.0)) {
			// compute the x-value of the line that crosses the x-axis
			double xPrime = x1 - y1 / ((y1-y2) / (x1-x2));
			double yPrime = 0.0;
			return (trapezoidArea(x1, y1, xPrime, yPrime) + trapezoidArea(xPrime, yPrime, x2, y2));
		} else {
			// compute the area of a trapezoid oriented horizontally (i.e.
			//   with 2 vertical parallel sides of lengths y1,y2 and
			//   horizontal width abs(x1-x2)
			double base = Math.min(y1, y2);
			double triangleHeight = Math.abs(y1-y2);
			return Math.abs(x1-x2) * (base + triangleHeight/2.0);
		}
	}

	/**
	 * Differentiates an array in-place.  (That is, sets the value of each element
	 * to the difference between the next element and it.)
	 * 
	 * @param data the array to differentiate in-place
	 */
   public static final void differentiate(final double[] data) {
		if (data != null && data.length > 1) {
			// Ascending order matters: data[i+1] is read before it is overwritten. The last
			// element is left unchanged; null and arrays shorter than 2 are left as they are.
			for (int i = 0; i < data.length - 1; i++)
				data[i] = data[i + 1] - data[i];
		}
	}

	/**
	 * Returns an estimate of the noise of the dataset, ignoring the points of
	 * deleted regions and of the unwindowed range.
	 * 
	 * @param spectrum the dataset to estimate the noise for
	 * @param noiseScale the scale factor by which to adjust the noise
	 * @return an estimate of the noise of the specified dataset
	 */
	public static double estimateNoise(final Spectrum spectrum, final int noiseScale) {
	    final int nPts = spectrum.getSize();

	    // Every index in these sets must lie within 0..nPts-1, since each one is used to zero a
	    // weight.
	    final IndexSet unwindowed = Windowing.unwindowedRange(spectrum, true).toIndexSet();
	    List<IndexSet> ignored = collectRegionDeletions(spectrum);
	    // collectRegionDeletions returns a new list on each call, so appending to it here has no
	    // effect on any other caller.
	    ignored.add(unwindowed);

	    Log.info("ranges of points being ignored for noise calculation");
	    Log.info(ignored.toString());

	    final double[] weight = new double[nPts];
	    for (int i = 0; i < nPts; i++)
	        weight[i] = 1.0;
	    // Overlapping sets are harmless; a point is zeroed no matter how many sets hold it.
	    ignored.forEach(set -> {
            set.forEach(i -> {
                weight[i] = 0.0;
            });
        });

	    // A copy is passed, so whatever noiseEstimate does to its array leaves the spectrum's data
	    // untouched.
	    return integrateNoise(spectrum.getData().clone(), weight, noiseScale);
	}

	/**
	 * Looks for Region Deletion analysis units in the dataset and returns
	 * a List of their IndexSets.
	 */
	public static List<IndexSet> collectRegionDeletions(final Spectrum spectrum) {
	    // A fresh mutable list is returned on each call; estimateNoise and the width-range methods
	    // append to it.
	    final List<IndexSet> ignored = new ArrayList<>();
        for (int i = 0; i < spectrum.getProcessingSteps().size(); i++) {
            ProcessingStep unit = spectrum.getProcessingSteps().get(i);
            // Steps are matched by their string form, and any step whose string contains this text
            // is cast to RegionDeletion, so any other step type whose string matches would fail
            // the cast.
            if (spectrum.getProcessingSteps().get(i).toString().contains("Region Deletion")) {
                IndexSet deletedIndices = ((RegionDeletion)unit).getRange().toIndexSet();
                ignored.add(deletedIndices);
            }
        }
        return ignored;
	}

	/**
	 * Returns an estimate of the noise of the weighted data over the whole array.
	 * 
	 * @param data the data array
	 * @param weights the weights array
	 * @param integratedNoiseScale the scale factor by which to adjust the noise
	 * @return the estimated noise
	 */
	public static double integrateNoise(final double[] data, final double[] weights, final int integratedNoiseScale) {
		// Both bounds -1 request the whole array, matching the contract documented above.
		int startPt = -1;
		int endPt = -1;
		return NumUtil.noiseEstimate(data, weights, startPt, endPt, integratedNoiseScale);
	}

	/**
	 * Returns an estimate of the noise standard deviation of the dataset,
	 * based on the totals of consecutive rises and falls over the last
	 * <code>0.2 * scale</code> points of its data. If the data appears to be
	 * noise-free, or has fewer than 10 points, the returned value is 1e-12.
	 * 
	 * @param spectrum the dataset to estimate the noise for
	 * @return an estimate of the noise standard deviation, at least 1e-12
	 * @throws IllegalArgumentException if the data is null or empty, or the scale is not positive
	 */
	public static final double noiseStd(final Spectrum spectrum) {
		// argument cannot be null or empty and scale must be > 0
		final double[] data = spectrum.getData();
		final double scale = spectrum.getScale();

		// The same null and short-data checks are repeated below, but by then they can only see
		// data of 1 to 9 points.
		if ((data == null) || (data.length <= 0) || (scale <= 0.0)) { throw new IllegalArgumentException(); }
		final double fractionLast = 0.2f;

		final double noiseFloor = 1e-12;
		double stdDev = noiseFloor;
		// check for too little points, and return min noise result
		if ((data == null) || (data.length < 10) || (scale <= 0)) {
			stdDev = noiseFloor;
		} else {
			int nPts = data.length;
			// compute number of points to consider
			int some = Math.min((int)(scale * fractionLast), nPts);
			// compute starting index to consider
			int start = nPts - some;
			assert start > 1 && start < nPts;
			// get first difference of first values
			boolean inRise = (data[start + 1] - data[start]) >= 0.0;
			double riseTotal = 0.0;

			// collect the totals of consecutive rises and falls
			ArrayList<Double> areas = new ArrayList<>(some);
			// A run is recorded only when the direction turns, so the final run at the end of the
			// data is never added.
			for (int i = start; i < nPts - 1; i++) {
				double diff = data[i + 1] - data[i];
				if (inRise) {
					// still in rise
					if (diff > 0.0) {
						// still rising, continue to accumulate
						riseTotal += diff;
					} else {
						// turned down. collect area, reset risetotal, and switch to falling.
						areas.add(riseTotal);
						// The difference that ends a run starts the next one. A zero difference
						// ends a rise and ends a fall alike.
						riseTotal = diff;
						inRise = false;
					}
				} else {
					// inFall
					if (diff < 0.0) {
						// still falling, continue to accumulate
						riseTotal += diff;
					} else {
						// turned up. collect area,
						// reset risetotal, and switch to rising.
						areas.add(-riseTotal);
						riseTotal = diff;
						inRise = true;
					}
				}
			}

			// if no areas found, then data is NOT noisy, return min noise
			areas.trimToSize();
			if (areas.size() <= 0) {
				Log.info("Warning: data appears noiseless.  Set noiseSTD to 1.0E-12");
				stdDev = noiseFloor;
			} else {
				double[] sample = new double[areas.size()];
				for (int i = 0; i < sample.length; i++) {
					sample[i] = areas.get(i);
				}
				stdDev = NumUtil.standardDeviation(sample);
			}
		}
		// Also lifts an exact zero deviation, as when all run totals are equal, up to the floor.
		if (stdDev < noiseFloor) {
			stdDev = noiseFloor;
		}
		return (stdDev);
	}

	   /**
     * Returns whether the specified peak center is within 8.0 of the
     * position of the specified region.
     * 
     * @param region the region to test for.
     * @param center the position to test.
     * @return a boolean indicating whether the specified position is within the
     *         acceptable range or not.
     */
	public static final boolean isWithinTolerance(final Region /*@ non_null @*/ region, final double center) {
		Preconditions.checkNotNull(region);
		// Non-finite centers never match.
		if (Double.isInfinite(center) || Double.isNaN(center)) { return (false); }

		final double delta = 8.0;
		// Written as a negated test so that a NaN region position also returns false; a distance
		// of exactly 8.0 still matches.
		if (!(Math.abs(region.getPosition() - center) <= delta)) { return false; }
		return true;
	}

	/**
	 * Returns a list of prominent peaks in a specified ppm range of the
	 * specified dataset. Only the highest <code>maxPeaks</code> local maxima
	 * of at least <code>minPeakHeight</code> are considered.
	 * @param spectrum the dataset to look for peaks in
	 * @param range the ppm range to search
	 * @param maxPeaks the maximum number of peaks to consider
	 * @param minPeakHeight peaks lower than this are ignored
	 * @param performTrace if true, a peak needs a halfwidth on both sides
	 * @param forceConstantNoise if true, the search range is not logged
	 * @return a list of peaks.  Each peak is represented by an array of
	 *         3 values: the peak height, the peak center, and the peak halfwidth.
	 */
	public static final List<double[]> findPeaks(final Spectrum spectrum,
	        final Range range, final int maxPeaks, final double minPeakHeight, final boolean performTrace,
            final boolean forceConstantNoise) {
	    final double[] intensities = spectrum.getData();
	    final double scaleFactor = spectrum.getFrequency();
		final double sweepWidth = spectrum.getSweepWidth();
		// Point position of 0 ppm; findProminentPeaks requires it to lie within 0..nPts-1.
		final double zeroPts  = spectrum.convert(Unit.PPM, Unit.PTS, 0.0);
		return findProminentPeaks(intensities, sweepWidth, scaleFactor,
            zeroPts, range, maxPeaks, minPeakHeight, performTrace, forceConstantNoise);
	}

	/**
	 * Returns a list of prominent peaks in a specified ppm range of the
	 * specified intensities. Only the highest <code>maxPeaks</code> local maxima
	 * of at least <code>minPeakHeight</code> are considered, and each of them is
	 * kept only if its halfwidth can be determined.
	 * @param intensities the data to search; must have at least 1000 points
	 * @param sweepWidth the sweep width of the data
	 * @param scaleFactor the factor that converts ppm to the units of the sweep width
	 * @param zeroPts the point position of 0 ppm
	 * @param range the ppm range to search
	 * @param maxPeaks the maximum number of peaks to consider
	 * @param minPeakHeight peaks lower than this are ignored
	 * @param performTrace if true, a peak needs a halfwidth on both sides
	 * @param forceConstantNoise if true, the search range is not logged
	 * @return a list of peaks. Each peak is represented by an array of
	 *         3 values: the peak height, the peak center, and the peak halfwidth.
	 */
	public static final List<double[]> findProminentPeaks(final double[] intensities,
	        final double sweepWidth, final double scaleFactor, final double zeroPts,
            final Range range, final int maxPeaks, final double minPeakHeight,
            final boolean performTrace, final boolean forceConstantNoise) {
		// Peaks that fail refinement are dropped, so the list may be shorter than maxPeaks or
		// empty, but it is never null.
		final List<double[]> result = Lists.newLinkedList();
		boolean okay = true;

		// minimal check on args
		final int nPts = intensities.length;
        if ((nPts < 1000)
                || (sweepWidth <= 0.0) || (scaleFactor <= 0.0)
				|| (zeroPts < 0.0) || (zeroPts >= nPts) || (range == null) || maxPeaks <= 0) {
			okay = false;
			Log.info("findProminentPeaksInRange: bad parameters received");
		}

		Range rangepts = null;
        if (okay) {
            // get range of points
            final double ptsPerUnit = nPts * scaleFactor / sweepWidth;
            // Points increase as ppm decreases, so the upper ppm bound gives the start index.
            // Example: zeroPts 2000 and 819.2 points per ppm turn 0..2 ppm into points
            // 361.6..2000.
            final double reversedRangeStart = zeroPts - range.getUpper() * ptsPerUnit;
            final double reversedRangeEnd = zeroPts - range.getLower() * ptsPerUnit;
            // Clamped to the valid index span 0..length-1.
            final double startIndex = Math.max(0, reversedRangeStart);
            final double endIndex = Math.min(intensities.length - 1, reversedRangeEnd);
            rangepts = new Range(startIndex, endIndex);

			if (!forceConstantNoise) {
				Log.info("Finding prominent peaks between "
						+ (int)startIndex + " and " + (int)endIndex);
			}
		}

		// find the highest peaks in the range of points, then refine each
		// peak and report its width.
		if (okay) {
			double[] peaks = findHighestPeaks(intensities, rangepts, maxPeaks, minPeakHeight);

			// refine each peak and add if successful
			for (double peak2 : peaks) {
                // findHighestPeaks returns whole indices stored as doubles; rounding before the
                // cast only guards the conversion.
                final double point = Math.round(peak2);
                final double[] refined = refinePeak((int)point, intensities, performTrace);
				if (refined != null) {
					assert refined.length == 3;
					result.add(refined);
				}
			}
		}

		return result;
	}
	/**
	 * Returns a resampling of the array at the same or a higher resolution.
	 * @param data the data to resample
	 * @param points desired number of points; not fewer than data.length
	 * @return array of resampled values
	 */
	public static final double[] resample(final double[] data, final int points) {
		// data cannot be null, and points must be positive and not fewer than data.length
		if ((data == null) || (points <= 0) || (points < data.length))
		{ throw new IllegalArgumentException(); }

		// Returns the input array itself rather than a copy when no resampling is needed.
		if (data.length == points) { return data; }
		final double[] result = new double[points];

		// interpolate new numbers, assuming the first and last points of the
		//   result correspond to the first and last points of the original data.
		// amount is the distance, in original points, between neighboring
		//   points of the resampled result.
		final double amount = (data.length - 1) / (double)(points - 1);

		for (int i = 0; i < points; i++) {
			final double x = i * amount;
			final int left = (int)Math.floor(x);
			// min keeps right within the array when x lands at or a hair above the last index.
			final int right = (int)Math.min(data.length - 1, Math.ceil(x));
			if (left == right) {
				result[i] = data[left];
			} else {    // interpolate between left and right original points
				final double leftValue = data[left];
				final double rightValue = data[right];
				result[i] = leftValue + (rightValue - leftValue) / (right - left) * (x - left);
			}
		}
		return result;
	}
    
    /**
	 * Returns the halfwidth of a peak in an array of values, given the center
	 * of the peak and its height in the lineshape.
	 * @param data the array of intensities
	 * @param center the point of the peak center
	 * @param height the height of the peak
	 * @param zeroLeftBase if true, the halfwidth must be found on both sides
	 * @return the halfwidth of the peak, or -1.0 if it cannot be found
	 */
	private static final double halfWidth(final double[] data, final double center,
			final double height, final boolean zeroLeftBase) {
		// halfwidth of peak based on argument defining the height of the peak in the intensities array
		double halfWidth = 5.0;
		// check args
		if (data == null) throw new IllegalArgumentException();
		final int nPts = data.length;

		// adjust center (which may not be integer) to a peak index
		// by moving to a higher neighbouring point if needed
		int adjCenter = (int)Math.round(center);
		// The center is moved by at most one point toward each higher neighbour.
		if ((adjCenter > 0) && (data[adjCenter - 1] > data[adjCenter])) {
			adjCenter--;
		}
		if ((adjCenter < (nPts - 1)) && (data[adjCenter + 1] > data[adjCenter])) {
			adjCenter++;
		}

		// check args values
		if ((adjCenter < 0) || (adjCenter >= nPts)) {
			Log.info("can't find halfwidth: bad peakCenter");
			return -1.0;
		}
		// A height of zero or less has no half-height crossing.
		if (height <= 0.0) { return -1.0; }

		// walk out peak on both sides
		int leftLimit = adjCenter;
		int rightLimit = adjCenter;
		final double halfHeight = height / 2.0;

		assert halfHeight > 0.0;
		// walk out to left and right until the data drops to half height.
		// Track the distance of the last point whose outer neighbour is higher;
		// a limit within five times that distance of the center is discarded.
		boolean symmetrical;

		// walk left
		int leftShiftCount = 0;
		// Reaching index 1 without dropping below half height resets the limit to the center,
		// which marks the left side as not found.
		while (data[leftLimit] > halfHeight) {
			if (leftLimit <= 1) {
				leftLimit = adjCenter;
				break;
			}
			// Records the distance of the last point whose outer neighbour is higher, i.e. a rise
			// while walking outward.
			if ((leftLimit > 0) && (data[leftLimit - 1] > data[leftLimit])) {
				leftShiftCount = Math.abs(adjCenter - leftLimit);
			}
			leftLimit--;
		}
		// Example: a walk that ends 6 points out, with its last outward rise at 2, gives 6 < 10,
		// so the side is discarded. With no rise the count is 0 and the side is kept.
		symmetrical = Math.abs(leftLimit - adjCenter) < 5.0 * leftShiftCount;
		if (symmetrical) {
			leftLimit = adjCenter;
		}

		// walk right
		int rightShiftCount = 0;
		while (data[rightLimit] > halfHeight) {
			if (rightLimit >= (nPts - 1)) {
				rightLimit = adjCenter;
				break;
			}
			if ((rightLimit < (nPts - 1)) && (data[rightLimit + 1] > data[rightLimit])) {
				rightShiftCount = Math.abs(adjCenter - rightLimit);
			}
			rightLimit++;
		}
		symmetrical = Math.abs(rightLimit - adjCenter) < 5.0 * rightShiftCount;
		if (symmetrical) {
			rightLimit = adjCenter;
		}

		double leftHalfWidth = -1.0;
		// A limit still at the center means this side gave no half width.
		if (leftLimit != adjCenter) {
			leftHalfWidth = LineshapeMath.halfWidthAt(height, center, leftLimit, data[leftLimit]);
		}
		double rightHalfWidth = -1.0;
		if (rightLimit != adjCenter) {
			rightHalfWidth = LineshapeMath.halfWidthAt(height, center, rightLimit, data[rightLimit]);
		}
		// Non-finite half widths count as not found.
		if (Double.isNaN(leftHalfWidth) || Double.isInfinite(leftHalfWidth)) { leftHalfWidth = -1.0; }
		if (Double.isNaN(rightHalfWidth) || Double.isInfinite(rightHalfWidth)) { rightHalfWidth = -1.0; }

		// Both sides are averaged. When zeroLeftBase is set, a single side is not enough;
		// otherwise whichever side was found is used.
		if ((leftHalfWidth > 0.0) && (rightHalfWidth > 0.0))
			halfWidth = (leftHalfWidth + rightHalfWidth) / 2.0;
		else if (zeroLeftBase) halfWidth = -1.0;
		else if (leftHalfWidth > 0.0) halfWidth = leftHalfWidth;
		else if (rightHalfWidth > 0.0) halfWidth = rightHalfWidth;
		else halfWidth = -1.0;
		return halfWidth;
	}
	
	/**
	 * Returns the positions of the highest peaks of the spectrum in the specified
	 * range, highest first.  Takes only the highest maxPeaks to aid efficiency.
	 * 
	 * @param data the array of intensities to find peaks in
	 * @param inRange limits the peak search to the specified range of points
	 * @param maxPeaks take only the highest maxPeaks points
	 * @param minPeakHeight peaks lower than this are ignored
	 * @return the highest peaks found in the specified range of points
	 */
	private static final double[] findHighestPeaks(final double[] data, final Range inRange,
			final int maxPeaks, final double minPeakHeight) {
		final double[] emptyResult = new double[0];
		// Bounds are rounded to the nearest point.
		final int startPt = (int)Math.round(inRange.getLower());
		final int endPt = (int)Math.round(inRange.getUpper());
		final TreeMap<Double, Double> tmp = Maps.newTreeMap();
		// At least three points are needed so that at least one interior point has two neighbours.
		if ((data == null) || (startPt < 0) || (endPt >= data.length)
				|| ((endPt - startPt) < 2) || (maxPeaks <= 0) || (minPeakHeight < 0.0)) {
			Log.info("findHighestPeaksInRange failed: illogical parameters");
			return emptyResult;
		}
		assert (endPt - startPt) >= 2 : "assertion 1";

		// put all local maxima of at least minPeakHeight into the treemap, keyed by height.
		//   When two peaks have equal heights, the later one replaces the earlier one.
		for (int i = startPt + 1; i <= endPt - 1; i++) {
			if ((data[i] >= minPeakHeight) && (data[i] >= data[i - 1]) && (data[i] >= data[i + 1])) {
				tmp.put(data[i], (double)i);
				// Evicting the lowest key keeps the map at no more than maxPeaks entries.
				if (tmp.size() > maxPeaks) {	// too big, so remove min
					tmp.remove(tmp.firstKey());
				}
			}
		}

		// collect values allowing for fewerPeaks
		final int nPeaks = tmp.size();
		assert nPeaks <= maxPeaks : "assertion 2";
		Double[] peaksArray = tmp.values().toArray(new Double[nPeaks]);
		final double[] peaks = new double[nPeaks];	// note we force this to double array!

		// TreeMap values come in ascending height order.
		for (int i = 0; i < nPeaks; i++) {	// flip the ordering so the highest comes first
			peaks[i] = peaksArray[peaks.length - 1 - i];
		}
		return peaks;
	}

	/**
	 * Refines the peak at the specified point, using its higher neighbour to
	 * interpolate the center.
	 * 
	 * @param point the point of the peak
	 * @param data the array of intensities
	 * @param zeroLeftBase if true, the halfwidth must be found on both sides
	 * @return an array of the peak height, the peak center and the peak halfwidth,
	 *         or null if the peak is too close to the edges or has no halfwidth
	 */
	private static final double[] refinePeak(final int point, final double[] data, final boolean zeroLeftBase) {
		double[] refined = null;
		int left = point;
		double leftNeighbour = 0.0;
		// Neighbours outside the array count as 0.0.
		if (left - 1 >= 0 && left - 1 < data.length) {
			leftNeighbour = data[left - 1];
		}
		double rightNeighbour = 0.0;
		if (left + 1 >= 0 && left + 1 < data.length) {
			rightNeighbour = data[left + 1];
		}
		// pair the point with its higher neighbour, lower index first
		int right = leftNeighbour > rightNeighbour ? left - 1 : left + 1;
		if (right < left) {
			int swap = left;
			left = right;
			right = swap;
		}
		// left > 2 and right < length-1 keep the left-1 access below, and the half-width walks,
		// inside the array.
		final boolean inside = left > 2 && right < data.length - 1;
		final double width = halfWidth(data, left, data[left], zeroLeftBase);
		if (inside && width != -1.0) {
			refined = new double[3];
			// The step to the higher neighbour divided by the step up from left-1, clamped to [-1,
			// 1], which puts the center between left and right. Example: values 2, 6, 8 give 0.5
			// and a center of left + 0.75.
			double shift = (data[right] - data[left]) / (data[left] - data[left - 1]);
			if (shift > 1.0) {
				shift = 1.0;
			}
			if (shift < -1.0) {
				shift = -1.0;
			}
			// The height is the larger value of the pair.
			refined[0] = data[left] > data[right] ? data[left] : data[right];
			refined[1] = left + 0.5 * (shift + 1.0);
			assert refined[1] <= right && refined[1] >= left : "tweaked center too far";
			// Recomputed at the refined center and height; if no width is found there, the peak is
			// dropped.
			final double refinedWidth = halfWidth(data, refined[1], refined[0], zeroLeftBase);
			if (refinedWidth == -1.0) {
				refined = null;
			} else {
				refined[2] = refinedWidth;
			}
		}
		return refined;
	}

	/**
	 * Returns the merged ppm ranges to ignore: the deleted regions and the
	 * unwindowed range within the spectrum range.
	 */
	public static Collection<Range> peakWidthRanges(final Spectrum spectrum) {
	    List<IndexSet> indicesToIgnore = collectRegionDeletions(spectrum);
        // Deleted regions are converted from points to ppm. Unlike the unwindowed range below,
        // they are not clipped to SPECTRUM_RANGE.
        List<Range> rangesToIgnore = indicesToIgnore.stream()
                .map(i -> convertRange(i.toRange(), Unit.PTS, Unit.PPM, spectrum))
                .collect(Collectors.toList());
        final Range wholeSpectrum = AppConfig.SPECTRUM_RANGE;
        rangesToIgnore.add( convertRange(Windowing.unwindowedRange(spectrum, true), Unit.PTS, Unit.PPM, spectrum).intersect(wholeSpectrum) );
        // Overlapping ppm ranges are merged into one.
        return Range.merge(rangesToIgnore);
	}

    /**
     * Returns the merged point ranges to ignore: the deleted regions and the
     * unwindowed range within the spectrum range.
     */
    public static Collection<IndexSet> intersectWidthRanges(final Spectrum spectrum) {
        List<IndexSet> indicesToIgnore = collectRegionDeletions(spectrum);
        // The same ignore set as peakWidthRanges, kept in points rather than ppm.
        IndexSet wholeSpectrum = convertRange(AppConfig.SPECTRUM_RANGE, Unit.PPM, Unit.PTS, spectrum).toIndexSet();
        indicesToIgnore.add(Windowing.unwindowedRange(spectrum, true).toIndexSet().intersect(wholeSpectrum));
        return IndexSet.merge(indicesToIgnore);
    }

	/**
	 * Converts a range between units in the specified dataset.
	 * @param range the range to convert
	 * @param forwardUnit the units of the range
	 * @param backwardUnit the units to convert to
	 * @param spectrum the dataset describing conversion context
	 * @return a new range expressed in the specified units
	 */
	public static Range convertRange(final Range range, final Unit forwardUnit,
            final Unit backwardUnit, final Spectrum spectrum) {
	    final double converted1 = spectrum.convert(forwardUnit, backwardUnit, range.getLower());
	    final double converted2 = spectrum.convert(forwardUnit, backwardUnit, range.getUpper());
	    // min and max reorder the ends, so the Range stays ordered even when the conversion
	    // reverses direction.
	    final double min = Math.min(converted1, converted2);
	    final double max = Math.max(converted1, converted2);
	    return new Range(min, max);
	}

	public static List<IndexSet> toSortedPointRanges(final Spectrum spectrum, final Collection<Range> ranges) {
	    // Ranges are merged in ppm before conversion, then each result is clipped to the data's
	    // indices and sorted by its low index.
	    List<Range> merged = new ArrayList<>(Range.merge(ranges));
	    final IndexSet wholeSpectrum = new IndexSet(0, spectrum.getData().length - 1);

	    return merged.stream()
            .map(range -> convertRange(range, Unit.PPM, Unit.PTS, spectrum).toIndexSet().restrict(wholeSpectrum))
            .sorted(Comparator.comparingInt(r -> r.low()))
            .collect(Collectors.toList());
	}

	public static List<IndexSet> pointRangesOf(final Spectrum spectrum, final Range ... ranges) {
	    return toSortedPointRanges(spectrum, Arrays.asList(ranges));
	}

	/**
	 * Mean value over all listed points; an empty collection gives 0/0, which is NaN.
	 */
	public static double meanNoiseOverRanges(final Spectrum spectrum, final Collection<IndexSet> pointRanges) {
	    final double[] data = spectrum.getData();

	    double sum = 0;
	    int total = 0;
	    for (IndexSet range : pointRanges) {
	        total += range.size();
	        sum += NumUtil.sum(data, range.low(), range.high());
	    }
	    return sum / total;
	}

	/**
	 * Falls back to the ratio of total intensities when no limits are given or either range
	 * average is NaN.
	 */
	public static double signalRatio(final Spectrum a, final Spectrum b, final Range[] iwLimitsA, final Range[] iwLimitsB) {
	    final double defaultRatio = a.getTotalIntensity() / b.getTotalIntensity();
	    if (iwLimitsA == null || iwLimitsA.length == 0) {
	        return defaultRatio;
	    }

	    // Both spectra are averaged over the same ppm ranges, so the ratio compares like regions.
	    final Double bRatioAverage = rangeRatioAverage(b, iwLimitsA, iwLimitsB);
	    final Double aRatioAverage = rangeRatioAverage(a, iwLimitsA, iwLimitsB);
	    if (bRatioAverage.isNaN() || aRatioAverage.isNaN()) {
	        return defaultRatio;
	    } else {
	        return aRatioAverage / bRatioAverage;
	    }
	}

	public static Double rangeRatioAverage(final Spectrum spectrum, final Range[] baseline, final Range[] noise) {
		Log.debug(true, RegionParser.format("-"));
		Log.debug(true, RegionParser.format("----------- calculation of ratio ----------"));
		Log.debug(true, RegionParser.format("-"));

		List<IndexSet> baselineRanges = pointRangesOf(spectrum, baseline);
		List<IndexSet> noiseRanges = pointRangesOf(spectrum, noise);

        // Baseline ranges with the noise ranges removed.
        ArrayList<IndexSet> allRanges = Ranges.subtract(baselineRanges, noiseRanges);

		// True when nothing is left; NaN is then returned, which signalRatio treats as a cue to
		// fall back.
		boolean ok = allRanges.size() == 0;
        return ok ? Double.NaN : meanNoiseOverRanges(spectrum, allRanges);
	}
}
