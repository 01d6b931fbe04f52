package bratenia.ccma.application.research;

import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.selection.CompoundSelection;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.ClusterMode;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.peak.LineShape;
import bratenia.ccma.processing.filter.DerivativeFilter;
import bratenia.ccma.core.peak.PeakFinder;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.expression.Expression;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Log;
import bratenia.utils.range.Interval;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers for spectrum vectors and compounds.
 */
public class SpectrumUtils {
    /** Only static members are needed. **/
    private SpectrumUtils() {
        throw new UnsupportedOperationException();
    }

	/**
	 * Write a double vector to a binary file.
	 * This method writes a double array to a binary file and optionally swaps the bytes.
	 * Failures to open the file are logged; other IO errors are thrown.
	 * @param vector Vector of doubles that will be written to file.
	 * @param fileName A file path.
	 * @param swapBytes If true, each value is written with its bytes in little-endian order.
	 */
	public static void writeBinaryVector(final double[] vector, final String fileName, final boolean swapBytes) throws IOException {
		Path fullPath = Paths.get(fileName);
		Preconditions.checkNotNull(fileName);
		Preconditions.checkNotNull(PathUtils.getParent(fullPath));
		Preconditions.checkNotNull(vector);
		// Guava rejects a null path parent with NullPointerException and an empty vector with
		// IllegalArgumentException.
		Preconditions.checkArgument(vector.length > 0);

		// Always overwrites. Open failures are logged here; other IO errors reach the caller.
		try {
			writeBinaryVectorAppend(vector, fileName, swapBytes, false);
		} catch (java.io.FileNotFoundException e) {
			Log.error("Could not write to ", e);
		} catch (java.io.UnsupportedEncodingException e) {
			Log.error("Bad encoding", e);
		}
	}

	/**
	 * Write a double vector to a binary file, optionally appending to an existing file.
	 * @param vector Vector of doubles that will be written to file.
	 * @param fileName A file path.
	 * @param swapBytes If true, each value is written with its bytes in little-endian order.
	 * @param appendData If true, appends to existing data in fileName. If file does not exist, a new one will be created.
	 */
	public static void writeBinaryVectorAppend(final double[] vector, final String fileName, final boolean swapBytes, final boolean appendData) throws IOException {
		Path fullPath = Paths.get(fileName);
		Preconditions.checkNotNull(fileName);
		Preconditions.checkNotNull(PathUtils.getParent(fullPath));
		Preconditions.checkNotNull(vector);
		Preconditions.checkArgument(vector.length > 0);

		// Resources close in reverse order, which flushes the buffer; an IOException during that
		// close also reaches the caller.
		try (final FileOutputStream fstream = new FileOutputStream(fileName, appendData);
			 final BufferedOutputStream bstream = new BufferedOutputStream(fstream);
			 final DataOutputStream stream = new DataOutputStream(bstream)) {

			for(int i = 0; i < vector.length; i++){
				double tmpDbl = vector[i];
				if(swapBytes){
					long valLong = Double.doubleToLongBits(tmpDbl);
					// write(int) keeps only the lowest 8 bits, and the shift brings the next byte
					// down, so the low byte comes first. For example, 1.0 (bits
					// 0x3FF0000000000000) is written as 00 00 00 00 00 00 F0 3F.
					for(int j = 0; j < 8; j++) {
						stream.write((int) valLong);
						valLong >>= 8;
					}
				} else {
					// writeDouble is big-endian, so 1.0 is written as 3F F0 00 00 00 00 00 00.
					stream.writeDouble(tmpDbl);
				}
			}
		} catch (java.io.FileNotFoundException e) {
			Log.error("Could not write to ", e);
		} catch (java.io.UnsupportedEncodingException e) {
			Log.error("Bad encoding", e);
		}
	}

	/**
	 * Write a double vector to a binary file, optionally appending to an existing file.
	 * @param vector Vector of doubles that will be written to file.
	 * @param fullPath A file path.
	 * @param swapBytes If true, each value is written with its bytes in little-endian order.
	 * @param appendData If true, appends to existing data in fileName. If file does not exist, a new one will be created.
	 */
	public static void writeBinaryVector(final double[] vector, final Path fullPath, final boolean swapBytes, final boolean appendData) {
		// IO failures are only logged here, so the caller cannot tell that the write failed.
		try {
			writeBinaryVectorAppend(vector, fullPath.toString(), swapBytes, appendData);
		} catch (java.io.IOException e) {
			Log.error("could not write the binary vector", e);
		}
	}

	/**
	 * Write an array of intIntervals to binary file located at fullPath.
	 * Values are written to disk as a double vector containing all left values, followed by all right values, with
	 * both "parts" written in same order as they appear in the input.
	 * @param intervals Array of intervals. The left and right values must be accessible via {@link Interval#getLeft()}
	 *                  and {@link Interval#getRight()} respectively.
	 * @param fullPath An existing path
	 */
	public static void writeIntervals(final Interval[] intervals,
	                                  final Path fullPath) {
		assert intervals != null;
		assert intervals.length > 0;

		// serialize left and right into an array
		double[] tempData = new double[intervals.length * 2];
		// For example, intervals [1,4] and [6,9] are written as 1, 6, 4, 9.
		for (int i = 0; i < intervals.length; i++) {
			tempData[i] = intervals[i].getLeft();
			tempData[i + intervals.length] = intervals[i].getRight();
		}

		try {
			// Overwrites the file. The asserts above run only with assertions enabled; otherwise
			// an empty array reaches checkArgument and throws IllegalArgumentException, which is
			// not caught here.
			writeBinaryVector(tempData, fullPath.toString(), false);
		} catch (java.io.IOException e) {
			Log.error("could not write the binary vector", e);
		}
	}

	/**Computes Fraction of power shared between compound and data
	 * Fraction of power shared between Compound and Data = fraction of simulation norm explained by data norm
	 * Min-Max -> sum of minima / sum of maxima
	 *
	 * @param cpnd given compound whose intersection with data to compute
	 * @param spDat given spectrum to compute intersection-with-compound upon
	 * @return {r-squared, mm}
	 */
	public static double[] computeOverlapScores(final CompoundDefinition cpnd, final Spectrum spDat) {
		double[] scores = {0.0d, 0.0d};    // [0]: R^2, [1]: M/M
		// A null compound scores {0, 0}, as does one where no cluster has a peak above the noise
		// cutoff.
		if(cpnd == null) return scores;
		final double frqMhz = spDat.getFrequency();
		final double lwHz = spDat.getLineWidth();
		final double[] datData = spDat.getData();
		// At 600 MHz the cutoff is 0.006; a peak whose height times the frequency falls below it
		// is skipped.
		final double noiseCutoffHeight = 1.0e-5 * frqMhz;

		/* score each cluster and keep the best scores */
		double rSquaredScore = 0.0d; // R^2
		double minMaxScore = 0.0d;        // M/M

		for(int j = 0; j < cpnd.getClusterCount(); j++) {
			final int nPeaks = cpnd.getPeakCount(j);
			final List<PhasePoint> ppList = new ArrayList<>();
			// Starts from the first kept peak's range and is intersected with the range of each
			// later one.
			Range rangeIntersection = null;
			for(int k = 0; k < nPeaks; k++) {
				double areaHz = cpnd.getPeakHeight(j, k) * frqMhz;
				if(areaHz < noiseCutoffHeight) continue;

				double lwHzCnpd = cpnd.getPeakWidth(j, k) * lwHz;
				double posPxCnpd = spDat.convert(Unit.PPM, Unit.PTS, cpnd.getPeakPpm(j, k));
				final double rangeRatio = 0.85;
				Range rangeOfPeak = LineShape.trace(posPxCnpd, lwHzCnpd, rangeRatio);
				if(rangeIntersection == null) rangeIntersection = rangeOfPeak;
				else rangeIntersection = rangeIntersection.intersect(rangeOfPeak);

				ppList.add(PhasePoint.of(areaHz, posPxCnpd, lwHzCnpd));
			}

			if(rangeIntersection != null) {
				for(int count = rangeIntersection.toIndexSet().low(); count <= rangeIntersection.toIndexSet().high(); count++) {
				}
				/* sum over the intersection region rangeIntersection
				 * compute R^2 between the simulation and the data over that region.
				 * compute the M/M over that same region.
				 */
				final double[] simData = new double[spDat.getSize()];
				// simulate the peaks into simData
				PhasePoint[] ppArr = ppList.toArray(new PhasePoint[ppList.size()]);
				BaselineFitter bf = new BaselineFitter(ppArr);
				double corr[][] = new double[1][];
				corr[0] = simData;
				bf.render(false, corr);

				double simSquares = 0.0d;
				double dataSquares = 0.0d, dot = 0.0d;
				double sumMax = 0.0d, sumMin = 0.0d;
				for(int count = rangeIntersection.toIndexSet().low(); count <= rangeIntersection.toIndexSet().high(); count++) {
					dot += simData[count] * datData[count];
					simSquares += simData[count] * simData[count];
					dataSquares += datData[count] * datData[count];
					sumMax += Math.max(simData[count], datData[count]);
					sumMin += Math.min(simData[count], datData[count]);
				}
				// Squared cosine similarity as a percentage. For example, dot 6, simSquares 4 and
				// dataSquares 9 give 36/36*100 = 100. A zero sum of squares gives NaN, and
				// Math.max then keeps NaN for this score.
				rSquaredScore = Math.max(rSquaredScore, ((dot * dot) / simSquares / dataSquares * 100.0d));
				// For example, sim [2,1] and data [1,3] give sumMin 2 and sumMax 5, so the score
				// is 40. Each score keeps the best cluster, not an average.
				minMaxScore = Math.max(minMaxScore, ((sumMin / sumMax) * 100.0d));
			}
		}

		scores[0] = rSquaredScore;
		scores[1] = minMaxScore;

		return scores;
	}

	/**
	 * @param dVector Input vector
	 * @return the gradient magnitude sqrt(du.^2+dv.^2) as a double vector of the same dimension as the
	 *                         input.
	 */
	public static double[] gradientMagnitude(final double[] dVector) {
		Preconditions.checkNotNull(dVector);

		double[] returnVector = new double[dVector.length];

		Interval[] maxes = PeakFinder.findPeaks(dVector, true);
		final double[] v = new double[dVector.length];

		for(int i = 0; i < maxes.length; i++) {
			v[i] = maxes[i].getRight();
		}

		double[] dU = DerivativeFilter.apply(dVector, 3, 1, 1);
		double[] dV = DerivativeFilter.apply(v, 3, 1, 1);

		// combine both derivatives into the magnitude
		for(int i = 0; i < dU.length; i++) {
			returnVector[i] = Math.sqrt(dV[i] * dV[i] + dU[i] * dU[i]);
		}

		return returnVector;
	}

	/**
	 * Get weighted coordinate of peak(s), in PPM, with each peak weighted by height times line width.
	 * @param compound  Compound object for iterating over component points.
	 * @param j cluster number in given compound
	 * @return Weighted peak position, in PPM
	 */
	public static double weightedMeanPpm(final CompoundDefinition compound, final int j) {
		double sumWtdCtr = 0;
		double sumHtXLWid = 0;

		// Copied before the setters below, so the originals survive them and can be restored.
		final Concentration concOrig = Concentration.copyOf(compound.getConcentration());
		final ClusterMode modeOrig = ClusterMode.copyOf(compound.getClusterMode(j), false);

		// peaks are read at the reference concentration and default mode; both are restored below
		compound.setConcentration(compound.getReferenceConcentration());
		compound.setClusterMode(j, ClusterMode.DEFAULT);

		for(int k = 0; k < compound.getPeakCount(j); k++) {
			final double magnitude = compound.getPeakHeight(j, k);
			final double lineWidth = compound.getPeakWidth(j, k);
			final double center = compound.getPeakPpm(j, k);
			// The negated test also skips NaN heights, not only zero and negative ones.
			if(!(magnitude > 0.0)) continue;
			sumWtdCtr += magnitude * lineWidth * center;
			sumHtXLWid += magnitude * lineWidth;
		}

		compound.setConcentration(concOrig);
		compound.setClusterMode(j, modeOrig);

		// For example, heights 2 and 1 with widths 1 and 1 at 3.0 and 6.0 ppm give (6 + 6) / 3 =
		// 4.0. Without any positive height, it falls back to the cluster position.
		return (sumHtXLWid > 0.0) ? sumWtdCtr / sumHtXLWid : compound.getClusterPpm(j);
	}

	/**
	 * Builds copies of the selected compounds whose cluster windows are widened around each cluster position.
	 * @param experimentData experimental spectrum
	 * @param compoundsToSim selection of compounds to copy
	 * @param rangeRadiusPPM half-width of each cluster window, in PPM
	 * @param edLabel name given to the copies
	 * @param edComment comment given to the copies
	 * @return the set of compound copies
	 */
	public static Set<CompoundDefinition> buildSimulations(final Spectrum experimentData,
	                                            final CompoundSelection compoundsToSim, final double rangeRadiusPPM,
	                                            final String edLabel, final String edComment) {
		Set<CompoundDefinition> cpndsWithRangeExpn = new HashSet<>();
		List<CompoundDefinition> cpnds = new ArrayList<>();
		CompoundLibrary library = CompoundLibrary.getInstance();
		// Library entries are changed in place: each one found gets this spectrum and selection
		// before it is copied. Ids missing from the library are skipped.
		compoundsToSim.forEach(bUid -> {
			CompoundDefinition candidateCompound = library.find(bUid);
			if(candidateCompound != null) {
				candidateCompound.setSpectrum(experimentData);
				candidateCompound.setSelection(compoundsToSim);
				cpnds.add(candidateCompound);
			}
		});

		// Variables available to the window expressions. With minxform 0 and a non-negative
		// radius, the new windows are ctr ± rangeRadiusPPM; for example, ctr 3.2 and radius 0.05
		// give 3.15 to 3.25.
		Map<String, Object> ioMap = Maps.newTreeMap();
		ioMap.put("ph", experimentData.getPh().getValue());
		ioMap.put("phdelta", experimentData.getPhError());
		ioMap.put("minxform", 0);
		for(CompoundDefinition cpnd : cpnds) {
			CompoundDefinition cpndToSimulate = new CompoundDefinition(cpnd);
			cpndToSimulate.setSelection(null);

			for(int j = 0; j < cpnd.getClusterCount(); j++) {
				double ctr = cpnd.getClusterPpm(j);
				cpnd.getClusterMode(j);
				for(int k = 0; k < cpnd.getPeakCount(j); k++) {
					// Peak positions are frozen as constants at their current values.
					cpndToSimulate.setPeakPpmExpression(j, k, Expression.constant(cpnd.getPeakPpm(j, k)));
				}

				// the existing window expression has to evaluate before it is replaced
				try {
					cpnd.getLowerWindowExpression(j).evaluate(ioMap);
					// If the old expression throws, the copied window is left as it was and the
					// error is only logged.
					cpndToSimulate.setLowerWindowExpression(j, Expression.parse("min(" + ctr + "-minxform," + (ctr - rangeRadiusPPM) + ")"));
				} catch (ExpressionException lex) {
					Log.error("error with getTransformWindowLowerExpnPPM", lex);
				}

				try {
					cpnd.getUpperWindowExpression(j).evaluate(ioMap);
					cpndToSimulate.setUpperWindowExpression(j, Expression.parse("max(" + ctr + "+minxform," + (ctr + rangeRadiusPPM) + ")"));
				} catch (ExpressionException lex) {
					Log.error("error with getTransformWindowUpperExpnPPM", lex);
				}
			}

			cpndToSimulate.setId(UUID.randomUUID());
			cpndToSimulate.setName(edLabel);

			cpndToSimulate.setComment(edComment);

			cpndsWithRangeExpn.add(cpndToSimulate);
		}

		return cpndsWithRangeExpn;
	}
}
