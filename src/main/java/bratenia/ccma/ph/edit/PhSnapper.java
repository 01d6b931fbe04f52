/*
 * Positions candidate clusters of one compound by brute-force search over point shifts. Each
 * cluster's peaks are rendered once into a profile, and every trial shift of the profiles within
 * the transform windows is scored by how well their sum correlates with the spectrum. snap groups
 * up to three overlapping free candidates, and countCombinations picks a step and runs enumerate
 * over the group. Bounds are then narrowed around the best shifts and searched again until a pass
 * uses step one. The best shifts end up as phases in the result model that snap returns.
 */
package bratenia.ccma.ph.edit;

import bratenia.ccma.peak.LineShape;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.fit.curve.model.BaselineFitter;
import bratenia.ccma.core.fit.curve.model.PhasePoint;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Interval;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@code PhSnapper} moves the candidate clusters to the positions within their allowed ranges whose combined line shapes
 * correlate best with the spectrum, trying groups of overlapping clusters together.
 */

public class PhSnapper {
    final Compound                   model;
    final Spectrum                   spectrum;
    final ClusterId                  phId;
    final ClusterEntry[]             candidates;
    /**
     * Peak intensities and threshold are both multiplied by the mass scale, so for a positive
     * scale peaks with model intensity below 1e-4 are not rendered.
     */
    final double                     epsilon     = 1.0e-4;
    final double                     threshold;
    final double                     scale;
    final double                     initialConcentration;
    /**
     * Highest score in the current group search; countCombinations resets it to zero.
     */
    double                           bestScore;
    /**
     * One row per cluster index, holding that cluster's peaks rendered at zero phase.
     */
    double[][]                       matrix;
    /**
     * Running sum of the profiles at their trial shifts; enumerate subtracts what it adds, so the
     * array is back to zero after each search.
     */
    double[]                         work;
    /**
     * Clusters held at their current phase; only unfixed clusters are varied.
     */
    boolean[]                        fixed;
    /**
     * Null for clusters without rendered peaks, which keeps them out of every group.
     */
    Range[]                          intervals;
    IndexSet[]                       ranges;
    double[]                         weights;
    double[]                         squares;
    /**
     * Current shift bounds in points, narrowed between passes; origBounds keeps the full window so
     * narrowing cannot go past it.
     */
    IndexSet[]                       bounds;
    IndexSet[]                       origBounds;
    int                              maxEvaluations = 20000;
    ClusterModel                     result;


    /**
     * @param spectrum : The spectral data for which to prepare the snapper.
     */
    public PhSnapper (Spectrum spectrum, ClusterModel clusterModel, Compound model,
            ClusterEntry[] candidates) {
        model.applySpectrum(spectrum);
        model.setClusterModel(clusterModel);
        this.model = model;
        this.phId = model.getId();

        List<ClusterEntry> entries = new ArrayList<>();

        for (ClusterEntry candidate : candidates) {
            int clusterId = candidate.getIndex();

            // Candidates whose transform window is excluded never enter the search.
            if (!this.model.getTransformWindow(clusterId).isExcluded()) {
                entries.add(candidate);
            }
        }

        this.candidates = entries.toArray(new ClusterEntry[entries.size()]);
        this.spectrum = spectrum;

        result = new ClusterModel();
        result.setConcentration(phId, clusterModel.getConcentration(phId));
        result.setPeakFits(clusterModel.getPeakFits(phId));

        threshold = epsilon * spectrum.getMassScale();

        int nClusters = model.getClusterCount();

        matrix = new double[nClusters][spectrum.getSize()];
        work = new double[spectrum.getSize()];
        scale = spectrum.getScale();
        fixed = new boolean[nClusters];
        intervals = new Range[nClusters];
        ranges = new IndexSet[nClusters];
        bounds = new IndexSet[nClusters];
        origBounds = new IndexSet[nClusters];
        // Saved so that snap can restore the concentration after using a temporary value during
        // the search.
        initialConcentration = result.getConcentration(phId).value();

        weights = spectrum.getData().clone();
        squares = spectrum.getData().clone();

        for (int i = 0; i < squares.length; i++) {
            squares[i] *= squares[i];
        }
    }


    /**
     * @return The modified cluster model.
     */
    public ClusterModel snap () {
        result.setFlag("snapper", true);
        // The flag and the concentration of 3.0 apply only during the search; both are replaced
        // before returning.
        result.setConcentration(phId, Concentration.of(3.0, false));

        for (int i = 0; i < model.getClusterCount(); i++) {
            fixed[i] = true;
        }

        for (ClusterEntry candidate : candidates) {
            fixed[candidate.getIndex()] = false;
        }

        for (ClusterEntry candidate : candidates) {
            int clusterId = candidate.getIndex();
            double prevPhase = result.getPhase(candidate).value();
            // The phase is zeroed and the model refreshed so that positions and the rendered
            // profile describe an unshifted cluster.
            result.setPhase(candidate, ParameterValue.ZERO);
            model.setClusterModel(result);

            // Shift bounds are (position minus window edge) times scale: position 2.0, window 1.9
            // to 2.05 and scale 100 give left ceil(-5.0) = -5 and right floor(10.0) = 10.
            double left = Math.ceil(scale * (model.getClusterPosition(clusterId) - model.getTransformWindow(clusterId).high()));
            double right = Math.floor(scale * (model.getClusterPosition(clusterId) - model.getTransformWindow(clusterId).low()));

            bounds[clusterId] = new Range(left, right).toIndexSet();
            origBounds[clusterId] = new Range(left, right).toIndexSet();

            Range all = null;
            List<PhasePoint> points = new ArrayList<>();
            double center;
            double intensity;
            Range r;
            double width;

            for (int i = 0; i < spectrum.getSize(); i++) {
                work[i] = 0.0;
            }

            for (int i = 0; i < model.getPeakCount(clusterId); i++) {
                intensity = model.getIntensity(clusterId, i) * spectrum.getMassScale();

                if (intensity < threshold) {
                    continue;
                }

                width = model.getWidth(clusterId, i) * spectrum.getRatioScale();
                center = spectrum.convert(Unit.PPM, Unit.PTS, model.getPpm(clusterId, i));
                r = LineShape.trace(center, width, 0.95);

                if (all == null) {
                    all = r;
                } else {
                    all = all.union(r);
                }

                points.add(PhasePoint.of(intensity, center, width));
            }

            // With no peak above the threshold there is nothing to correlate, so the cluster stays
            // fixed and gets its old phase back.
            if (all == null) {
                fixed[clusterId] = true;
                result.setPhase(candidate, ParameterValue.valueOf(prevPhase));
            } else {
                ranges[clusterId] = all.toIndexSet();
                intervals[clusterId] = null;

                PhasePoint[] array = points.toArray(new PhasePoint[points.size()]);
                BaselineFitter fitter = new BaselineFitter(array);

                fitter.render(false, new double[][] {work});

                for (int k = 0; k < spectrum.getSize(); k++) {
                    matrix[clusterId][k] = work[k];
                }

                double locationX = model.getClusterPosition(clusterId);

                // extend receives the same window offsets used for left and right above, -5 and 10
                // in that example.
                intervals[clusterId] = all.extend(-(model.getTransformWindow(clusterId).high().doubleValue() - locationX) * scale,
                        (locationX - model.getTransformWindow(clusterId).low().doubleValue()) * scale);
            }
        }

        for (int i = 0; i < spectrum.getSize(); i++) {
            work[i] = 0.0;
        }

        for (int iCand = 0; iCand < candidates.length; iCand++) {
            ClusterEntry entry = candidates[iCand];
            int clusterId = entry.getIndex();

            if (fixed[clusterId]) {
                continue;
            }

            int count = 1;
            List<Integer> involved = new ArrayList<>();
            Range test = null;

            involved.add(clusterId);
            test = intervals[clusterId];

            for (ClusterEntry cand : candidates) {
                if (cand == entry) {
                    continue;
                }

                int cl = cand.getIndex();

                // A candidate joins when it meets the growing union and overlaps this cluster's
                // own interval by at least 75 points; fixed members are held at their phase.
                if ((intervals[cl] == null) || !test.intersects((Interval) intervals[cl])) {
                    continue;
                }

                Range in = (intervals[clusterId].intersect(intervals[cl]));

                if ((in == null) || (in.width() < 75.0)) {
                    continue;
                }

                involved.add(cl);

                if (!fixed[cl]) {
                    count++;
                }

                test = test.union(intervals[cl]);

                // Growth stops at three free clusters, which caps the search at three varied
                // dimensions.
                if (count == 3) {
                    break;
                }
            }

            // Sorting by index sets the nesting order of enumerate and the order in which it
            // writes phases back.
            Collections.sort(involved);

            for (int i = 0; i < spectrum.getSize(); i++) {
                work[i] = 0.0;
            }

            int nc = countCombinations(involved);

            // Step one means the pass was exhaustive within its bounds. A group with up to two
            // free clusters is then fixed whole, but in a larger group only this candidate is
            // fixed, so the others can be searched again with other neighbours.
            if (nc == 1) {
                if (count <= 2) {
                    for (int cl : involved) {
                        fixed[cl] = true;
                    }
                } else {
                    fixed[clusterId] = true;
                }

                continue;
            }

            // Narrow the search around the best positions found and repeat with a finer step
            for (int cl : involved) {
                if (fixed[cl]) {
                    continue;
                }

                entry = new ClusterEntry(phId, cl);
                // A best shift of 40 found with step 3 gives new bounds 37 to 43, which are then
                // clipped to the original window.
                bounds[cl] = new Range(result.getPhase(entry).valueIn(spectrum) - nc, result.getPhase(entry).valueIn(spectrum) + nc)
                        .toIndexSet();
                bounds[cl] = bounds[cl].intersect(origBounds[cl]);
            }

            // Reruns this candidate on the narrowed bounds, where countCombinations picks a new,
            // usually smaller, step.
            iCand--;
        }

        result.setConcentration(phId, Concentration.of(initialConcentration));
        result.setFlag("snapper", false);

        return result;
    }


    /**
     * Chooses the smallest step that keeps the number of position combinations within {@code maxEvaluations}, then
     * searches those combinations.
     *
     * @return The step used.
     */
    public int countCombinations (List<Integer> involved) {
        List<IndexSet> coords = new ArrayList<>();

        for (int clusterId : involved) {
            ClusterEntry entry;
            double left;
            double right;
            left = right = 0.0;

            entry = new ClusterEntry(phId, clusterId);

            // Fixed clusters contribute one coordinate, their current phase in points, so they are
            // rendered but not varied.
            if (fixed[clusterId]) {
                left = result.getPhase(entry).valueIn(spectrum);
                right = left;
            } else {
                left = bounds[clusterId].low();
                right = bounds[clusterId].high();
            }

            coords.add(new Range(left, right).toIndexSet());
        }

        double count = 0;
        int step = 0;

        do {
            step++;
            count = 1.0;

            for (int i = 0; i < coords.size(); i++) {
                int clusterId = involved.get(i);

                if (fixed[clusterId]) {
                    continue;
                }

                // Two free clusters with 301 positions each need 90601 tries at step 1 and over
                // 20000 at step 2, so step 3 is chosen, about 100 positions each.
                count *= coords.get(i).size() / step;
            }
        } while (count > maxEvaluations);

        int[] work = new int[involved.size()];
        // Resetting per group means this group's best shift is recorded even if an earlier group
        // scored higher.
        bestScore = 0.0;
        enumerate(0, work, involved, coords, step);

        return step;
    }


    /**
     * Recursively tries every position of each involved cluster and keeps the combination that correlates best with the
     * spectrum.
     */
    public void enumerate (int index, int[] work, List<Integer> involved, List<IndexSet> coords, int step) {
        int clusterId = involved.get(index);
        double norm2 = 0.0;
        double den = 0.0;
        double num = 0.0;

        for (int i = coords.get(index).low(); i <= coords.get(index).high(); i += step) {
            work[index] = i;

            for (int j = ranges[clusterId].low(); j <= ranges[clusterId].high(); j++) {
                // The zero-shift profile is added shifted by i points and removed after the deeper
                // levels return.
                this.work[j + i] += matrix[clusterId][j];
            }

            if (index == (involved.size() - 1)) {
                List<IndexSet> actual = new ArrayList<>();

                for (int j = 0; j < involved.size(); j++) {
                    int k = involved.get(j);
                    actual.add(j, ranges[k].shift(work[j], work[j]));
                }

                // Overlapping neighbouring spans are merged into one entry, so a point they share
                // is summed once rather than twice.
                Collections.sort(actual);

                for (int j = 0; j < (actual.size() - 1);) {
                    IndexSet r0 = actual.get(j);
                    IndexSet r1 = actual.get(j + 1);

                    if (r0.overlaps(r1)) {
                        actual.remove(j);
                        actual.remove(j);
                        actual.add(j, r0.union(r1));
                    } else {
                        j++;
                    }
                }

                IndexSet[] domain = actual.toArray(new IndexSet[actual.size()]);

                num = 0.0;
                den = 0.0;
                norm2 = 0.0;

                for (IndexSet d : domain) {
                    for (int j = d.low(); j <= d.high(); j++) {
                        num += this.work[j] * weights[j];
                        den += squares[j];
                        norm2 += Math.pow(this.work[j], 2.0);
                    }
                }

                // Squared normalised correlation between the summed profiles and the spectrum, at
                // most 1; an all-zero profile gives NaN, which fails the test below.
                double q = num * num / (norm2 * den);

                // Strictly greater, so on ties the first combination tried is kept; every involved
                // cluster, fixed ones included, receives its shift as a phase.
                if (q > bestScore) {
                    bestScore = q;
                    int k = 0;

                    for (int j : involved) {
                        ClusterEntry entry = new ClusterEntry(phId, j);
                        this.result.setPhase(entry, ParameterValue.fromPoints(work[k++], spectrum, true));
                    }
                }
            } else {
                enumerate(index + 1, work, involved, coords, step);
            }

            for (int j = ranges[clusterId].low(); j <= ranges[clusterId].high(); j++) {
                this.work[j + i] -= matrix[clusterId][j];
            }
        }
    }

}
