package bratenia.ccma.ph.edit;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.application.research.JniFastMath;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.PhaseParameter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.peak.LineShape;
import bratenia.ccma.peak.PeakRange;
import bratenia.utils.logging.Log;
import bratenia.utils.math.NumUtil;
import bratenia.utils.math.ShapeMath;
import bratenia.utils.natives.NativeSupport;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * Computes the most likely positions for the cluster peaks of a library compound by sliding the simulated clusters
 * across the reference spectrum and keeping the offsets that match best. The computed best matches are stored as
 * phase transforms in the supplied cluster model.
 */
public class Snapper {
    // =================================================================================================================
    // CONSTANTS

    final boolean verbose = true;

    // =================================================================================================================
    // FIELDS

    final Compound model;
    final Spectrum spectrum;
    final ClusterId referenceKey;
    /** target clusters being optimized */
    final ClusterEntry[] targets;
    /** relative weight below which a peak is ignored */
    final double epsilon = 1E-4;
    /** fraction used when tracing the extent of a line shape */
    final double threshold = 0.65;
    /** absolute weight below which a peak is ignored */
    final double minWeight;
    final double scale;
    final double massScale;
    final double ratioScale;
    final double initialConcentration;
    final int sampleCount;
    // =================================================================================================================
    // FIELDS

    /**
     * Local transformations.
     */
    ClusterModel transformState;
    /**
     * The best cosine score found by the current search
     */
    double bestScore;
    /**
     * The lowest Belongie cost found by the current search
     */
    double bestCost;

    /**
     * Each row holds the simulated contribution of one cluster.
     */
    double[][] convolutions;
    /**
     * Accumulator for the convolution of all peaks within a group
     */
    double[] convolved;
    /**
     * Actually only needed for Belongie calculation.
     */
    double[] normalizedData;
    /**
     * Clusters that no longer need to be considered.
     */
    boolean[] done;
    /**
     * Region of the spectrum each cluster may cover once its transform window is applied.
     */
    Range[] windowRanges;
    /**
     * Index ranges covered by each cluster's peaks above the threshold.
     */
    IndexSet[] clusterRanges;
    /**
     * For visible data clipped at zero
     */
    double[] clampedValues;
    /**
     * Scratch buffer for the normalized observed data
     */
    double[] referenceBuffer;
    /**
     * The initial offset ranges allowed for each cluster
     */
    IndexSet[] initialRanges;
    /**
     * The allowed offset ranges, always contained within initialRanges
     */
    IndexSet[] allowedRanges;
    /**
     * This is the controls property used to control anything related to use of phases.
     */
    boolean usePhInfo = Preferences.getBoolean("profiler.snapper.usepHinfo");
    boolean[] pHFlags;
    /**
     * Allowed relative offsets between pairs of clusters
     */
    IndexSet[][] pairOffsets;
    /**
     * Fraction of the scale allowed as tolerance around a snapped offset.
     */
    double toleranceFraction = 0.003;
    int toleranceWindow;
    /**
     * How many iterations to allow?
     */
    int maxIterations = 200000;
    /**
     * This is the controls property used to control whether or not to use JNIFast when stepping through the possible
     * alignments.
     */
    boolean useNativeMath = Preferences.getBoolean("profiler.snap.usejnifast") && NativeSupport.isAvailable();
    /**
     * This is the controls property used to control which metric to use when comparing a two datasets to get the
     * 'snapped' value.
     */
    ShapeMath.Metric costFunction = Preferences.getString("profiler.snapper.costfunction").strip().compareToIgnoreCase("BELONGIE") == 0 ? ShapeMath.Metric.BELONGIE
            : ShapeMath.Metric.COSINE;
    /**
     * Turning this bit on ensures that we resolve groups of overlapping clusters against each other.
     */
    boolean resolveOverlaps = true;

    // =================================================================================================================
    // CONSTRUCTORS

    /**
     * Constructs a Snapper for the cluster set specified. Excluded clusters are removed from the target key list.
     *
     * @param reference Reference spectrum (which remains unchanged)
     * @param trans The transformation for the reference spectrum
     * @param model The library model compound with fixed transform
     * @param targetKeys List of target cluster keys, each in the range 0 to N-1.
     */
    public Snapper(Spectrum reference, ClusterModel trans, Compound model, List<ClusterEntry> targetKeys)
    {
        // Assertions only run when enabled. Without them, a null argument surfaces later as a
        // NullPointerException, and an empty list leaves targets empty.
        assert trans != null;
        assert reference != null;
        assert model != null;
        assert !targetKeys.isEmpty();

        referenceKey = model.getId();
        this.model = model;
        // Remove these, not processed here.
        targetKeys.removeIf((key) -> {
            return this.model.isExcluded(key);
        });
        targets = targetKeys.toArray(new ClusterEntry[targetKeys.size()]);
        spectrum = reference;
        transformState = trans;
        massScale = spectrum.getMassScale();
        minWeight = epsilon * massScale;
        // Per-cluster and per-sample work arrays
        int clusterCount = model.getClusterCount();
        sampleCount = reference.getData().length;
        convolutions = new double[clusterCount][sampleCount];
        convolved = new double[sampleCount];
        normalizedData = new double[sampleCount];
        scale = spectrum.getScale();
        // Truncated to whole points. Scale 1000 gives 3, and any scale below about 334 gives 0,
        // which leaves snapped offsets no tolerance.
        toleranceWindow = (int) (toleranceFraction * scale);
        ratioScale = spectrum.getRatioScale();
        done = new boolean[clusterCount];
        windowRanges = new Range[clusterCount];
        clusterRanges = new IndexSet[clusterCount];
        initialRanges = new IndexSet[clusterCount];
        allowedRanges = new IndexSet[clusterCount];
        pHFlags = new boolean[clusterCount];
        // Read before snap overwrites the concentration, so it can be restored afterwards.
        initialConcentration = transformState.getConcentration(referenceKey).value();
        // clamp data to be used at zero
        clampedValues = reference.getData().clone();
        // clampedValues is the observed data for every search. referenceBuffer is scratch, and
        // only indexes inside scored segments are overwritten.
        referenceBuffer = reference.getData().clone();

        for (int i = 0; i < clampedValues.length; i++) {
            clampedValues[i] = Math.max(0, clampedValues[i]);
        }

        Log.debug(verbose, "snapping " + model.getName());
    }

    /**
     * Slides the simulated clusters along the spectrum and keeps, for each target cluster, the offset that matches
     * the reference best. Overlapping clusters are searched together, with the step size reduced until every
     * position is examined.
     */
    public void snap()
    {
        transformState.setFlag("snapper", true);

        double ph = NumUtil.round(spectrum.getPh().getValue(), 2);
        double span = NumUtil.round(spectrum.getPhError(), 2);
        double delta = 0.1;
        Range allowed = new Range(ph, ph).extend(-span, span);   // Actual transformation cannot exceed +/- span
        // For pH 7.40 and error 0.30 this gives 7 steps, 7.10 to 7.70, with step index 3 at the
        // measured pH.
        int spaceLength = (int) NumUtil.floor(NumUtil.round(2 * span / delta, 6), 0) + 1;   // rounded before the floor: 2 * 0.3 / 0.1 gives 5.999...
        // Copies, so the pH sweep below does not alter the reference spectrum or the model.
        Spectrum ref = new Spectrum(spectrum);
        Compound tmp = new Compound(model);
        tmp.applySpectrum(spectrum);
        tmp.setClusterModel(null);
        int n = tmp.getClusterCount();

        if (usePhInfo) {
            for (int i = 0; i < n; i++) {
                pHFlags[i] = PeakRange.hasPhInfo(tmp, i);
            }
        }

        // Record the position of every cluster for each phase step.
        double[][] clusterPositions = new double[n][spaceLength];
        // Index of the middle phase step.
        int midPoint = (spaceLength - 1) / 2;
        int k = 0;

        for (double shift = allowed.getLower(); k < spaceLength; shift += delta) {   // counted: the summed shift drifts from the bound
            ref.setPh(new PhaseParameter(shift));
            tmp.applySpectrum(ref);

            for (int i = 0; i < n; i++) {
                clusterPositions[i][k] = tmp.getClusterPosition(i);
            }

            k++;
        }

        // For each pair of clusters compute the range of relative offsets seen over the phase steps, centred on the
        // offset at the middle step. The matrix is symmetric.
        pairOffsets = new IndexSet[n][n];

        // pairOffsets stays all null unless usePhInfo is set, and searchTransforms reads it only
        // under the same flag.
        if (usePhInfo) {
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double[] difference = MathArrays.ebeSubtract(clusterPositions[j], clusterPositions[i]);
                    Range current = new Range(NumberUtils.min(difference),
                                            NumberUtils.max(difference)).scale(scale);
                    double midpoint = (clusterPositions[j][midPoint] - clusterPositions[i][midPoint]) * scale;
                    // Each entry holds how far the pair's separation may move away from its
                    // separation at the middle step, in points, widened by toleranceWindow.
                    // Differences of 0.020 to 0.030 with 0.025 at the middle, scale 1000 and
                    // toleranceWindow 3 give -8 to 8.
                    pairOffsets[i][j] = current.extend(-midpoint - toleranceWindow, -midpoint + toleranceWindow)
                            .toIndexSet();
                    pairOffsets[j][i] = pairOffsets[i][j];
                    Log.debug(verbose, "[" + i + "," + j + "]= " + pairOffsets[i][j]);
                }
            }
        }

        // The reference compound runs at concentration 10 while snapping. The saved value is put
        // back at the end of snap, but an exception before that leaves 10 in place.
        transformState.setConcentration(referenceKey, Concentration.of(10.0, false));
        model.setClusterModel(transformState);

        // Mark all clusters as done...
        for (int i = 0; i < model.getClusterCount(); i++) {
            done[i] = true;
        }

        // ...except the target clusters.
        for (ClusterEntry key : targets) {
            done[key.getIndex()] = false;
        }

        // Simulate each target cluster with a zero transform and record its contribution and ranges.
        for (ClusterEntry key : targets) {
            int i = key.getIndex();
            // We'll set it back if the cluster is skipped.
            double phase = transformState.getPhase(key).value();
            boolean fixed = transformState.getPhase(key).fixed();
            // Always set to constant transform of zero.
            transformState.setPhase(key, ParameterValue.ZERO);
            Range originalTransform = PeakRange.getRange(model, i);
            // Offset convention: a position shift d in spectrum units is the offset -d * scale
            // points. This is the inverse of value = -offset / scale, used when results are
            // stored.
            allowedRanges[i] = originalTransform.extend(-model.getClusterPosition(i), -model.getClusterPosition(i)).scale(-scale).toIndexSet();
            // A separate copy, so later narrowing of allowedRanges can always be clipped back to
            // this first range.
            initialRanges[i] = new IndexSet(allowedRanges[i].low(), allowedRanges[i].high());
            // These will accumulate the peaks that make up this cluster.
            Range result = null;
            List<PhasePoint> points = new ArrayList<>();

            // Cleared for each cluster so its row in convolutions holds this cluster alone.
            for (int idx = 0; idx < sampleCount; idx++) {
                convolved[idx] = 0.0;
            }

            for (int j = 0; j < model.getPeakCount(i); j++) {
                double weight = model.getIntensity(i, j) * massScale;

                // weight and minWeight both carry massScale, so for a positive massScale this
                // drops peaks whose intensity is below epsilon, 1e-4.
                if (weight < minWeight) {
                    continue;
                }

                double width = model.getWidth(i, j) * ratioScale;
                double ppm = spectrum.convert(Unit.PPM, Unit.PTS, model.getPpm(i, j));
                Range trace = LineShape.trace(ppm, width, threshold);

                if (result == null) {
                    result = trace;
                } else {
                    result = result.union(trace);
                }

                points.add(PhasePoint.of(weight, ppm, width));
            }

            if (result == null) {
                // All peaks fell below the weight threshold.
                Log.debug(verbose, "skipping cluster " + i);
                done[i] = true;
                transformState.setPhase(key, ParameterValue.of(phase, fixed));
                continue;
            }

            clusterRanges[i] = result.toIndexSet();
            Log.debug(verbose, "tracing range cluster " + i + " " + clusterRanges[i].describe());
            windowRanges[i] = null;
            // Simulate the cluster into the accumulator and keep its contribution.
            PhasePoint[] peaks = new PhasePoint[points.size()];
            peaks = points.toArray(peaks);
            BaselineFitter bfit = new BaselineFitter(peaks);
            bfit.render(false, new double[][]{convolved});
            // Only the traced range is copied and the rest of the row stays zero, so peak tails
            // below the trace threshold take no part in the search.
            System.arraycopy(convolved, clusterRanges[i].low(), convolutions[i], clusterRanges[i].low(),
                    clusterRanges[i].size());
            double y = model.getClusterPosition(i);
            // Widen the traced range by the cluster's transform window, converted to points.
            windowRanges[i] = result.extend(-(model.getTransformWindow(i).high().doubleValue() - y) * scale,
                                            (y - model.getTransformWindow(i).low().doubleValue()) * scale);
        }

        // Reset accumulated convolved regions.
        for (int idx = 0; idx < sampleCount; idx++) {
            convolved[idx] = 0.0;
        }

        if (resolveOverlaps) {
            snapClusters();
        }

        // Check for overlapping ranges.
        for (int idx = 0; idx < targets.length; idx++) {
            ClusterEntry key = targets[idx];
            int i = key.getIndex();

            if (done[i]) {
                continue;
            }

            int effectivelyWorkNumber = 1; // Number of clusters in the group that are not done yet.
            List<Integer> clusterList = new ArrayList<>(); // Clusters...
            clusterList.add(i);
            Range combinedRange = windowRanges[i];          // & their collective range.

            for (ClusterEntry innerKey : targets) {
                if (innerKey == key) {
                    continue;
                }
                int j = innerKey.getIndex();
                // Skipped clusters keep a null window and never join a group.
                if (windowRanges[j] != null && combinedRange.intersects(windowRanges[j])) {
                    Log.debug(verbose,
                            "cluster " + i + " @" + model.getClusterPosition(i) + " overlaps with " + j + " @" + model.getClusterPosition(j));
                    // Require a minimum overlap width.
                    Range overlap = windowRanges[i].intersect(windowRanges[j]);

                    // The overlap is measured against this cluster's own window, not the combined
                    // range, in points. An overlap narrower than 75 points does not join the
                    // group.
                    if (overlap != null && !(overlap.width() < 75.0)) {
                        clusterList.add(j);

                        if (!done[j]) {
                            effectivelyWorkNumber++;
                        }

                        combinedRange = combinedRange.union(windowRanges[j]);

                        // Search cost is the product of the unfinished clusters' window sizes, so
                        // a group stops growing at three unfinished clusters. Done clusters join
                        // without raising the count, since each is held at its current transform.
                        if (effectivelyWorkNumber == 3) {
                            break;
                        }
                    }
                }
            }

            Collections.sort(clusterList);
            Log.debug(verbose, "effectiveNumber= " + effectivelyWorkNumber + " list cluster= " + clusterList.toString()
                    + " full combined convolutionRange= " + combinedRange.describe());

            Log.debug(verbose, "Convoluting cluster set: " + clusterList);

            for (ClusterEntry testKey : targets) {
                Log.debug(verbose, "\t" + testKey.toString() + " " + transformState.getPhase(testKey).valueIn(spectrum)
                        + " done= " + done[testKey.getIndex()]);
            }

            // searchTransforms adds into this array and restores it, so it must start at zero.
            for (int idx2 = 0; idx2 < sampleCount; idx2++) {
                convolved[idx2] = 0.0;
            }

            int stepSize = computeStepSize(clusterList);
            Log.debug(verbose, "was done with stepSize " + stepSize);

            if (stepSize == 1) {
                List<Integer> resolved = new ArrayList<>();

                // With at most two unfinished clusters, the exhaustive search settled all of them
                // together. With three, only this cluster is marked done; the others are searched
                // again on their own turn, with this one held fixed.
                if (effectivelyWorkNumber <= 2) {
                    for (int curKey : clusterList) {
                        done[curKey] = true;
                        Log.debug(verbose, "marked cluster " + curKey + " as done with transform "
                                + transformState.getPhase(new ClusterEntry(referenceKey, curKey)).valueIn(spectrum));
                    }

                    resolved.addAll(clusterList);
                } else {
                    done[i] = true;
                    resolved.add(i);
                    Log.debug(verbose, "only marked cluster " + i + " as done with transform "
                            + transformState.getPhase(new ClusterEntry(referenceKey, i)).valueIn(spectrum));
                }

                continue;
            }

            // Narrow the allowed ranges around the current best transforms and repeat with this cluster.
            for (int curKey : clusterList) {
                if (done[curKey]) {
                    continue;
                }

                ClusterEntry curRepKey = new ClusterEntry(referenceKey, curKey);
                // Centred on the current best transform and widened by the step just used, so the
                // next pass covers the positions the coarse step jumped over.
                allowedRanges[curKey] = new Range(transformState.getPhase(curRepKey).valueIn(spectrum) - stepSize,
                                            transformState.getPhase(curRepKey).valueIn(spectrum) + stepSize).toIndexSet();

                if (allowedRanges[curKey].intersect(initialRanges[curKey]) == null) {
                    Log.warn("very big problem: ");
                    Log.warn("cluster key " + curRepKey.toString() + " allowed= " + allowedRanges[curKey].describe()
                            + " does not intersect with " + initialRanges[curKey].describe());
                }

                // Intersecting keeps allowedRanges inside initialRanges, as the field requires.
                allowedRanges[curKey] = allowedRanges[curKey].intersect(initialRanges[curKey]);
                Log.debug(verbose, "*** changed allowedTransformRange [" + curKey + " to "
                        + allowedRanges[curKey].toString());
            }

            // Steps back so the same target is searched again with the narrowed ranges. This
            // repeats until computeStepSize returns 1, which is the only branch that marks it
            // done, so each pass has to shrink the windows for the loop to end.
            idx--;
        }

        transformState.setConcentration(referenceKey, Concentration.of(initialConcentration));
        transformState.setFlag("snapper", false);
        Log.debug(verbose, "done convoluting " + model.getName());
    }

    /**
     * Computes the smallest step size for which the estimated number of iterations over the allowed ranges of the
     * clusters does not exceed maxIterations, then searches the cluster offsets with that step size.
     *
     * @param clusterList Cluster indexes to search together
     * @return The step size used
     */
    private int computeStepSize(List<Integer> clusterList)
    {
        List<IndexSet> windows = new ArrayList<>();

        for (int key : clusterList) {
            double start;
            double end;
            ClusterEntry curRepKey = new ClusterEntry(referenceKey, key);

            // For a cluster whose done flag is set, we use the existing transform.
            if (done[key]) {
                // A done cluster gets a one-point window at its current transform, so the search
                // places it once and it adds fixed data under the others.
                double transform = transformState.getPhase(curRepKey).valueIn(spectrum);
                start = transform;
                end = transform;
            } else {
                start = allowedRanges[key].low();
                end = allowedRanges[key].high();
            }

            Log.debug(verbose, "adding range [" + start + "," + end + "] for cluster " + key + " transform window (ppm)="
                    + model.getTransformWindow(key).toString());
            windows.add(new Range(start, end).toIndexSet());
        }

        int stepSize = 0;
        double estimate;

        // Starts at 1 and grows until the product of window size / step over the unfinished
        // clusters is within maxIterations. For two unfinished windows of 1000 points, step 1
        // gives 1,000,000 and step 2 gives 250,000, both over 200,000. Step 3 gives roughly
        // 111,000 and is used. With no unfinished cluster the estimate stays 1 and step 1 is used.
        do {
            stepSize++;
            estimate = 1;

            for (int j = 0; j < windows.size(); j++) {
                int key = clusterList.get(j);

                if (done[key]) {
                    continue;
                }

                Log.debug(verbose, "adding contribution of cluster " + key + " " + windows.get(j).size() / stepSize);
                estimate *= (windows.get(j).size() / stepSize);
            }

            Log.debug(verbose, "clusters: " + clusterList.toString() + " stepSize= " + stepSize
                    + " estimate # of iterations=" + estimate);
        } while (estimate > maxIterations);

        int level = 0;
        // Reset before every search so an earlier group's result cannot block this one. A
        // transform is written only when a combination beats these values.
        bestScore = 0.0;
        bestCost = Double.MAX_VALUE;
        // convolved is passed in as convolvedData, and the restore step in searchTransforms writes
        // back to the convolved field directly, so the two must be the same array. This call runs
        // the search itself and writes the best transforms as it goes.
        searchTransforms(level, new int[clusterList.size()], clusterList, windows, stepSize, convolved, clampedValues);

        return stepSize;
    }

    /**
     * This does a recursive search of all the possible alignments. Each level places one cluster of the list at every
     * offset of its window; the last level scores the combined data against the observed data and keeps the best
     * transforms.
     *
     * @param level The current level in the tree.
     * @param offsets The offsets chosen so far for each level
     * @param clusterList The list of cluster IDs that are being convoluted
     * @param windows The list of IndexSets giving the range.
     * @param stepSize Step between tested offsets
     * @param convolvedData The array that holds all of the data from previous levels
     * @param observedData The observed data to compare against
     */
    private void searchTransforms(int level, int[] offsets, List<Integer> clusterList, List<IndexSet> windows,
            int stepSize, double[] convolvedData, double[] observedData)
    {
        // Holds the data under this cluster's range before the cluster is added, so each offset is
        // tried on top of the earlier levels' data only.
        double[] slice = new double[observedData.length]; // saved data under the current cluster
        int key = clusterList.get(level);
        int start = windows.get(level).low();
        int end = windows.get(level).high();

        // Consecutive clusters that both carry pH information are tied together. This cluster's
        // offset must lie in the pair range shifted by the offset chosen at the previous level,
        // and an empty intersection prunes this whole branch.
        if (usePhInfo && level > 0) {
            int offsetKey = clusterList.get(level - 1);

            if (pHFlags[offsetKey] && pHFlags[key]) {
                // Update our window to reflect a pre-computed constraint.
                IndexSet lowerRange = pairOffsets[offsetKey][key].shift(offsets[level - 1], offsets[level - 1]);
                IndexSet updatedWindowLimits = lowerRange.intersect(windows.get(level));

                if (updatedWindowLimits == null) {
                    return; // Nothing to see here
                }

                start = updatedWindowLimits.low();
                end = updatedWindowLimits.high();
            }
        }

        for (int idx = start; idx <= end; idx += stepSize) {
            offsets[level] = idx;
            // Every tested offset must keep clusterRanges[key], shifted by that offset, inside 0
            // to sampleCount - 1. Otherwise the copy and the additions below run past the array.
            System.arraycopy(convolvedData, clusterRanges[key].low() + offsets[level], slice, 0,
                    clusterRanges[key].size());

            for (int i : clusterRanges[key]) {
                convolvedData[i + offsets[level]] += convolutions[key][i];
            }

            if (level == clusterList.size() - 1) {
                // The inner loop; at this point we've prepared the data set for testing...
                List<IndexSet> processingSegments = new ArrayList<>();

                for (int i = 0; i < clusterList.size(); i++) {
                    int currentKey = clusterList.get(i);
                    // Shift the cluster ranges to the offsets being tested.
                    processingSegments.add(i, clusterRanges[currentKey].shift(offsets[i], offsets[i]));
                }

                // Sort these and merge the overlapping segments.
                Collections.sort(processingSegments);

                // Overlapping segments are merged so every sample is summed once. Scoring the
                // unmerged list would count shared samples twice.
                for (int idx2 = 0; idx2 < processingSegments.size() - 1; ) {
                    IndexSet current = processingSegments.get(idx2);
                    IndexSet next = processingSegments.get(idx2 + 1);

                    if (current.overlaps(next)) {
                        processingSegments.remove(idx2);
                        processingSegments.remove(idx2);
                        processingSegments.add(idx2, current.union(next));
                        continue;
                    }

                    idx2++;
                }

                switch (costFunction) {
                case COSINE:
                    double realNumerator = 0.0;
                    double realDenominator_part1 = 0.0;
                    double realDenominator_part2 = 0.0;
                    double phaseAccumulator = 0.0;
                    if (!useNativeMath) {
                        for (IndexSet range : processingSegments) {
                            for (int i : range) {
                                realNumerator += convolvedData[i] * observedData[i];
                                realDenominator_part2 += observedData[i] * observedData[i];
                                realDenominator_part1 += convolvedData[i] * convolvedData[i];
                            }
                        }

                        realNumerator *= realNumerator;
                        // The numerator is squared, so this is the squared cosine. If either sum
                        // is zero the result is NaN, which never beats bestScore, so that
                        // combination is never kept.
                        phaseAccumulator = realNumerator / (realDenominator_part1 * realDenominator_part2);
                    } else {
                        for (IndexSet range : processingSegments) {
                            phaseAccumulator += JniFastMath.shapeCostCos(convolvedData, observedData, range);
                        }
                    }

                    if (phaseAccumulator > bestScore) {
                        bestScore = phaseAccumulator;
                        // Update the transform.
                        int phaseStart = 0;

                        for (int curKey : clusterList) {
                            ClusterEntry curRepKey = new ClusterEntry(referenceKey, curKey);
                            int phaseStepSize = -offsets[phaseStart++];
                            // Offsets are in points, and the stored transform is the negated
                            // offset divided by scale. With scale 1000, an offset of -30 stores
                            // 0.03.
                            double value = phaseStepSize / scale;

                            // A zero transform is replaced by a tiny nonzero one.
                            if (value == 0.0) {
                                value = 1e-05;
                            }

                            transformState.setPhase(curRepKey, ParameterValue.of(value, true));
                        }
                    }

                    break;

                default:
                    double costAccumulator = 0.0;
                    double realNormalizingFactor = 0.0;
                    double testNormalizingFactor = 0.0;

                    if (!useNativeMath) {
                        for (IndexSet range : processingSegments) {
                            for (int i : range) {
                                realNormalizingFactor += observedData[i] * observedData[i];
                                testNormalizingFactor += convolvedData[i] * convolvedData[i];
                            }
                        }

                        realNormalizingFactor = 1 / Math.sqrt(realNormalizingFactor);
                        testNormalizingFactor = 1 / Math.sqrt(testNormalizingFactor);

                        for (IndexSet range : processingSegments) {
                            for (int i = range.low(); i <= range.high(); i++) {
                                referenceBuffer[i] = observedData[i] * realNormalizingFactor;
                            }

                            for (int i = range.low(); i <= range.high(); i++) {
                                normalizedData[i] = convolvedData[i] * testNormalizingFactor;
                            }

                            for (int i = range.low(); i <= range.high(); i++) {
                                double s1 = referenceBuffer[i];
                                double s2 = normalizedData[i];
                                double dp = s1 - s2;
                                // Each term is (s1 - s2)^2 / (s1 + s2) on unit-norm data. Where
                                // both values are zero the term is 0/0, which is NaN, so the total
                                // is NaN and the combination is never kept, since NaN < bestCost
                                // is false.
                                costAccumulator += dp * dp / (s1 + s2);
                            }
                        }
                    } else {
                        for (IndexSet range : processingSegments) {
                            costAccumulator += JniFastMath.shapeCost(convolvedData, observedData, range);
                        }
                    }

                    if (costAccumulator < bestCost) {
                        bestCost = costAccumulator;
                        // Update the transform for this iteration.
                        int phaseStart = 0;

                        for (int curKey : clusterList) {
                            ClusterEntry curRepKey = new ClusterEntry(referenceKey, curKey);
                            int phaseStepSize = -offsets[phaseStart++];
                            double value = phaseStepSize / scale;

                            // A zero transform is replaced by a tiny nonzero one.
                            if (value == 0.0) {
                                value = 1e-05;
                            }

                            transformState.setPhase(curRepKey, ParameterValue.of(value, true));
                        }
                    }

                    break;
                }
            } else {
                searchTransforms(level + 1, offsets, clusterList, windows, stepSize, convolvedData, observedData);
            }

            // Restore the data under this cluster.
            System.arraycopy(slice, 0, convolved, clusterRanges[key].low() + offsets[level],
                    clusterRanges[key].size());
        }
    }

    // =================================================================================================================
    // IMPLEMENTATION

    /**
     * Groups the target clusters of the specified compound into lists of cluster indexes whose ranges overlap one
     * another. No groups are returned for compounds with flags 213.
     *
     * @param compound Compound
     * @return List of cluster index groups
     */
    public final List<List<Integer>> groupOverlapping(Compound compound)
    {
        Preconditions.checkNotNull(compound);

        // Gather the ranges of the target clusters at zero transform.
        Range ranges[] = new Range[compound.getClusterCount()];

        for (ClusterEntry key : targets) {
            int i = key.getIndex();
            // Each target is read at zero value and restored afterwards, so the compound's values
            // are unchanged on return.
            double saved = compound.getValue(i); // Preserve existing value.
            compound.set(i, ParameterValue.ZERO);
            ranges[i] = compound.getRange(i, false);

            if (ranges[i].isEmpty()) {
                ranges[i] = new Range(i * 10000, i * 10000); // Distinct placeholder for an empty range.
            }

            compound.set(i, ParameterValue.valueOf(saved));
        }

        List<Set<Integer>> groups = Lists.newLinkedList();

        for (ClusterEntry key : targets) {
            for (ClusterEntry next : targets) {
                int i = key.getIndex();
                int j = next.getIndex();

                if (i == j) {
                    continue;
                }

                if (ranges[i].intersects(ranges[j])) {
                    // Each overlapping pair is added twice, once in each order, and the merge
                    // below collapses them. A cluster that overlaps no other forms no group and is
                    // not snapped by snapClusters.
                    groups.add(Sets.newHashSet(i, j));
                }
            }
        }

        // Combine all overlapping sets into their own thing. This isn't particularly efficient but it's ok for small
        // dataPoints
        for (int i = 0; i < groups.size(); i++) {
            for (int j = i + 1; j < groups.size(); j++) {
                if (!Sets.intersection(groups.get(i), groups.get(j)).isEmpty()) {
                    groups.set(i, Sets.union(groups.get(i), groups.get(j)));
                    groups.remove(j);
                    j = i; // the larger group may now meet a set passed over before
                }
            }
        }

        final List<List<Integer>> result = new ArrayList<>();

        if (compound.getFlags() != 213L) {
            groups.forEach((set) -> {
                result.add(new ArrayList<>(set));
            });
        }

        return result;
    }

    // =================================================================================================================
    // IMPLEMENTATION

    /**
     * Snaps a group of overlapping clusters together by correlating their combined contribution with the data, then
     * confines each cluster's allowed range to the neighbourhood of the result.
     *
     * @param clusterList Cluster index list
     */
    private void snapGroup(List<Integer> clusterList)
    {
        // Build array that corresponds to convolved.
        double[] coefficients = new double[sampleCount];

        for (int i : clusterList) {
            for (int j : clusterRanges[i]) {
                coefficients[j] += convolutions[i][j];
            }
        }

        // Combined range of the clusters.
        IndexSet convolutionRange = clusterRanges[clusterList.get(0)];

        for (int i : clusterList) {
            convolutionRange = convolutionRange.union(clusterRanges[i]);
        }

        final double[] normalizedCoefficients;

        if (costFunction == ShapeMath.Metric.BELONGIE) {
            // Belongie compares normalized shapes. Cosine does not depend on scale, so the raw
            // slice is used.
            normalizedCoefficients = NumUtil.normalizedCopy(coefficients, convolutionRange.low(), convolutionRange.high());
        } else {
            normalizedCoefficients = new double[convolutionRange.size()];
            System.arraycopy(coefficients, convolutionRange.low(), normalizedCoefficients, 0, convolutionRange.size());
        }

        // Offset range allowed for every cluster of the group.
        IndexSet convolutionWindow = initialRanges[clusterList.get(0)];

        for (int i : clusterList) {
            // Only offsets allowed for every member are tried, since the whole group moves by one
            // offset.
            convolutionWindow = convolutionWindow.intersect(initialRanges[i]);
        }

        // Compute correlation, here's the best shift.
        double[] correlation = ShapeMath.correlate(normalizedCoefficients, 0, -1, clampedValues, convolutionRange.low()
                + convolutionWindow.low(), convolutionRange.high() + convolutionWindow.high(),
                costFunction);
        // Index k of the correlation stands for offset convolutionWindow.low() + k, since the data
        // slice starts that far past convolutionRange.low().
        int offset = 0;

        switch (costFunction) {
        case COSINE:
            offset = NumUtil.indexOfMax(correlation);
            break;

        default:
            offset = NumUtil.indexOfMin(correlation);
        }

        // Adjust the offset for the proper value.
        offset += convolutionWindow.low();

        // Set the transform for this entire set of clusters to the value corresponding to the best correlation.
        for (int key : clusterList) {
            // Every member gets the same transform. Its allowed range becomes that offset plus or
            // minus toleranceWindow, clipped to its initial range.
            ClusterEntry key0 = new ClusterEntry(referenceKey, key);
            double phaseStepSize = -offset;
            double value = phaseStepSize / scale;

            // A zero transform is replaced by a tiny nonzero one.
            if (value == 0.0) {
                value = 1e-05;
            }

            transformState.setPhase(key0, ParameterValue.of(value, true));
            // This will confine subsequent searches to this neighborhood.
            allowedRanges[key] = new IndexSet(offset - toleranceWindow, offset + toleranceWindow);
            // Ensure that it's not larger than the original...
            allowedRanges[key] = allowedRanges[key].intersect(initialRanges[key]);
        }
    }

    /**
     * Groups the target clusters of the model by overlapping ranges and snaps each group.
     */
    private void snapClusters()
    {
        final List<List<Integer>> groups = groupOverlapping(model);
        groups.forEach((group) -> {
            snapGroup(group);
        });
    }
}
