package bratenia.ccma.ph.edit;

import bratenia.ccma.peak.LineShape;
import bratenia.ccma.core.model.compound.ClusterPeak;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Shift;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.view.spectrum.fit.BaselineFitter;
import bratenia.ccma.core.view.spectrum.fit.PhasePoint;
import bratenia.utils.interval.IndexSet;
import bratenia.utils.interval.Interval;
import bratenia.utils.interval.Range;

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
    final double                     epsilon     = 1.0e-4;
    final double                     threshold;
    final double                     scale;
    final double                     baseline;
    double                           bestScore;
    double[][]                       matrix;
    double[]                         work;
    boolean[]                        fixed;
    Range[]                          intervals;
    IndexSet[]                       ranges;
    double[]                         weights;
    double[]                         squares;
    IndexSet[]                       bounds;
    IndexSet[]                       origBounds;
    int                              maxEvaluations = 20000;
    ClusterModel                     result;


    /**
     * @param spectrum : The spectral data for which to prepare the snapper.
     */
    public PhSnapper (Spectrum spectrum, ClusterModel clusterModel, Compound model,
            ClusterEntry[] candidates) {
        model.a(spectrum);
        model.a(clusterModel);
        this.model = model;
        this.phId = model.d();

        List<ClusterEntry> entries = new ArrayList<>();

        for (ClusterEntry candidate : candidates) {
            int clusterId = candidate.b();

            if (!this.model.n(clusterId).g()) {
                entries.add(candidate);
            }
        }

        this.candidates = entries.toArray(new ClusterEntry[entries.size()]);
        this.spectrum = spectrum;

        result = new ClusterModel();
        result.a(phId, clusterModel.d(phId));
        result.e(clusterModel.j(phId));

        threshold = epsilon * spectrum.I();

        int nClusters = model.b();

        matrix = new double[nClusters][spectrum.b()];
        work = new double[spectrum.b()];
        scale = spectrum.B();
        fixed = new boolean[nClusters];
        intervals = new Range[nClusters];
        ranges = new IndexSet[nClusters];
        bounds = new IndexSet[nClusters];
        origBounds = new IndexSet[nClusters];
        baseline = result.d(phId).a();

        weights = (double[]) spectrum.v().clone();
        squares = (double[]) spectrum.v().clone();

        for (int i = 0; i < squares.length; i++) {
            squares[i] *= squares[i];
        }
    }


    /**
     * @return The modified cluster model.
     */
    public ClusterModel snap () {
        result.a("snapper", true);
        result.a(phId, Concentration.a(3.0, false));

        for (int i = 0; i < model.b(); i++) {
            fixed[i] = true;
        }

        for (ClusterEntry candidate : candidates) {
            fixed[candidate.b()] = false;
        }

        for (ClusterEntry candidate : candidates) {
            int clusterId = candidate.b();
            double prevConc = result.a(candidate).a();
            result.a(candidate, Shift.b);
            model.a(result);

            double left = Math.ceil(scale * (model.o(clusterId) - model.n(clusterId).l()));
            double right = Math.floor(scale * (model.o(clusterId) - model.n(clusterId).c()));

            bounds[clusterId] = new Range(left, right).j();
            origBounds[clusterId] = new Range(left, right).j();

            Range all = null;
            List<PhasePoint> points = new ArrayList<>();
            double t0;
            double hcal;
            Range r;
            double hval;

            for (int i = 0; i < spectrum.b(); i++) {
                work[i] = 0.0;
            }

            for (int i = 0; i < ((ClusterPeak) model).h(clusterId); i++) {
                hcal = model.h(clusterId, i) * spectrum.I();

                if (hcal < threshold) {
                    continue;
                }

                hval = model.i(clusterId, i) * spectrum.H();
                t0 = spectrum.a(Unit.PPM, Unit.PTS, model.j(clusterId, i));
                r = LineShape.a(t0, hval, 0.95);

                if (all == null) {
                    all = r;
                } else {
                    all = all.a(r);
                }

                points.add(PhasePoint.b(hcal, t0, hval));
            }

            if (all == null) {
                fixed[clusterId] = true;
                result.a(candidate, Shift.a(prevConc));
            } else {
                ranges[clusterId] = all.j();
                intervals[clusterId] = null;

                PhasePoint[] array = points.toArray(new PhasePoint[points.size()]);
                BaselineFitter fitter = new BaselineFitter(array);

                fitter.a(false, new double[][] {work});

                for (int k = 0; k < spectrum.b(); k++) {
                    matrix[clusterId][k] = work[k];
                }

                double locationX = model.o(clusterId);

                intervals[clusterId] = all.b(-(model.n(clusterId).l().doubleValue() - locationX) * scale,
                        (locationX - model.n(clusterId).c().doubleValue()) * scale);
            }
        }

        for (int i = 0; i < spectrum.b(); i++) {
            work[i] = 0.0;
        }

        for (int iCand = 0; iCand < candidates.length; iCand++) {
            ClusterEntry entry = candidates[iCand];
            int clusterId = entry.b();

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

                int cl = cand.b();

                if ((intervals[cl] == null) || !test.b((Interval) intervals[cl])) {
                    continue;
                }

                Range in = (intervals[clusterId].b(intervals[cl]));

                if ((in == null) || (in.b() < 75.0)) {
                    continue;
                }

                involved.add(cl);

                if (!fixed[cl]) {
                    count++;
                }

                test = test.a(intervals[cl]);

                if (count == 3) {
                    break;
                }
            }

            Collections.sort(involved);

            for (int i = 0; i < spectrum.b(); i++) {
                work[i] = 0.0;
            }

            int nc = countCombinations(involved);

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
                bounds[cl] = new Range(result.a(entry).b(spectrum) - nc, result.a(entry).b(spectrum) + nc)
                        .j();
                bounds[cl] = bounds[cl].b(origBounds[cl]);
            }

            iCand--;
        }

        result.a(phId, Concentration.a(baseline));
        result.a("snapper", false);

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

            if (fixed[clusterId]) {
                left = result.a(entry).b(spectrum);
                right = left;
            } else {
                left = bounds[clusterId].l();
                right = bounds[clusterId].m();
            }

            coords.add(new Range(left, right).j());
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

                count *= coords.get(i).c() / step;
            }
        } while (count > maxEvaluations);

        int[] work = new int[involved.size()];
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

        for (int i = coords.get(index).l(); i <= coords.get(index).m(); i += step) {
            work[index] = i;

            for (int j = ranges[clusterId].l(); j <= ranges[clusterId].m(); j++) {
                this.work[j + i] += matrix[clusterId][j];
            }

            if (index == (involved.size() - 1)) {
                List<IndexSet> actual = new ArrayList<>();

                for (int j = 0; j < involved.size(); j++) {
                    int k = involved.get(j);
                    actual.add(j, ranges[k].a(i, i));
                }

                Collections.sort(actual);

                for (int j = 0; j < (actual.size() - 1);) {
                    IndexSet r0 = actual.get(j);
                    IndexSet r1 = actual.get(j + 1);

                    if (r0.b((Interval) r1)) {
                        actual.remove(j);
                        actual.remove(j);
                        actual.add(j, r0.a(r1));
                    } else {
                        j++;
                    }
                }

                IndexSet[] domain = actual.toArray(new IndexSet[actual.size()]);

                num = 0.0;
                den = 0.0;
                norm2 = 0.0;

                for (IndexSet d : domain) {
                    for (int j = d.l(); j <= d.m(); j++) {
                        num += this.work[j] * weights[j];
                        den += squares[j];
                        norm2 += Math.pow(this.work[j], 2.0);
                    }
                }

                double q = num * num / (norm2 * den);

                if (q > bestScore) {
                    bestScore = q;
                    int k = 0;

                    for (int j : involved) {
                        ClusterEntry entry = new ClusterEntry(phId, j);
                        this.result.a(entry, Shift.a(work[k++], spectrum, true));
                    }
                }
            } else {
                enumerate(index + 1, work, involved, coords, step);
            }

            for (int j = ranges[clusterId].l(); j <= ranges[clusterId].m(); j++) {
                this.work[j + i] -= matrix[clusterId][j];
            }
        }
    }

}
