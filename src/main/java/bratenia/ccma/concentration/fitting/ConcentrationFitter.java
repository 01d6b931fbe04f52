/*
 * Estimates compound concentrations by fitting a measured spectrum as a bounded linear combination
 * of simulated per-compound spectra. fitWithSettings unpacks a FitSettings into fitRegions.
 * fitRegions keeps only the clusters that overlap the inclusion regions, masks out points that lie
 * outside the inclusion regions or inside exclusion regions, optionally sums the remaining points
 * into bins, and fills a sparse matrix with one column per compound from simulateCompound. The
 * matrix, the processed data and the per-compound bounds go to the native solver or to
 * QpSolver.fitIterative. The coefficients come back keyed by compound id, or a single key from
 * createError carries the error code.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.fit.curve.model.BaselineModel;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.data.compound.cluster.SiteIndex;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.baseline.PhaseLimitCalculator;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.application.research.JniFastMath;
import bratenia.utils.natives.NativeSupport;
import bratenia.utils.logging.Log;
import bratenia.utils.progress.CancelFlag;
import bratenia.utils.progress.Progress;
import bratenia.utils.range.IndexSet;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.ojalgo.array.ArrayR064;
import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.type.CalendarDateUnit;
import org.ojalgo.type.Stopwatch;

public class ConcentrationFitter
    {
    /**
     * Handed to the solver on every fit as its pass limit.
     */
    static int maxIterations = 5;
    static boolean logEnabled = true;
    
    /**
     * Read once when the class loads: the native path is taken only if the preference is on and
     * native support reports itself available.
     */
    static boolean useJniFast = Preferences.getBoolean("profiler.fit.usejnifast") && NativeSupport.isAvailable();
    
    /**
     * Logs the exclusion regions, then copies the settings' region arrays into sets, so entries
     * equal under Range.equals collapse, and passes every setting on to fitRegions.
     */
    public static Map<ClusterId, Concentration> fitWithSettings(Spectrum profile, ClusterModel model, SortedMap<Compound,Set<ClusterEntry>> selectedSites, 
        FitSettings fitSettings, Progress progressListener, CancelFlag cancelHandle)
        {
        Log.log(logEnabled,"lfp exclusion regions: ");
        Range[] list = fitSettings.getExclusionRegions();
        for (Range r : list) Log.log(logEnabled, r.toString());
        return fitRegions(profile, model, selectedSites,new HashSet<Range>(Arrays.asList(fitSettings.getInclusionRegions())), 
            new HashSet<Range>(Arrays.asList(fitSettings.getExclusionRegions())),
            fitSettings.getResolution(), fitSettings.getPenalty(), fitSettings.isUpperBounded(), fitSettings.getPotConcMultiplier(), progressListener, cancelHandle);
        }

    /**
     * Returns either one entry per participating compound id holding its fitted concentration, or
     * a single entry under a fresh error id whose value is the error code. The participating
     * regions are used unmerged to pick clusters and merged to build the point mask.
     */
    public static Map<ClusterId, Concentration> fitRegions(Spectrum profile, ClusterModel model, SortedMap<Compound,Set<ClusterEntry>> selectedSites,
        Set<Range> simplifiedParticipatingRegionsPPM, Set<Range> simplifiedExcludedRegionsPPM, int binResolution,
        double qpPenalty, boolean isUpperBounded, double potConcMultiplier,
        Progress progressListener, CancelFlag cancelHandle)
        {
        
        Map<ClusterId, Concentration> result = new HashMap<>();
        
        int npts = profile.getSize();
        
        // convert the given Lists of Regions into defined intervals given by lists
        
        Collection<Range> pRangePPM = Range.merge(simplifiedParticipatingRegionsPPM);
        Collection<Range> eRangePPM = Range.merge(simplifiedExcludedRegionsPPM);

        // keep only the sites that overlap the participating regions
        SortedMap<Compound,Set<ClusterEntry>> participatingSites = new TreeMap<>(new Comparator<Compound>()
            {
            @Override
            public int compare(Compound c1, Compound c2)
                {
                return c1.getName().compareTo(c2.getName());
                }
            });
        
        for (Map.Entry<Compound,Set<ClusterEntry>> e : selectedSites.entrySet())
            {
            // The set is copied so that removing non-overlapping clusters leaves the caller's sets
            // untouched; a compound left with no clusters gets no column at all.
            Set<ClusterEntry> sites = new HashSet<>(e.getValue());            
            Compound compound = e.getKey();
            sites.removeIf( (clusterEntry) -> {
                return !overlaps(compound,clusterEntry.getIndex(),
                    simplifiedParticipatingRegionsPPM);
                });
            if (sites.size()>0)
                participatingSites.put(compound, sites);
            }
        
        // restrict the specified regions to those available in the current spectrum
        IndexSet spectrumIndices = new IndexSet(0,profile.getSize()-1);
        
        // Each merged PPM range becomes a point index set clipped to 0..size-1, so a region that
        // reaches past the spectrum edges loses its outside part.
        List<IndexSet> participatingRegionRanges = pRangePPM.stream().
            map( (it) -> {
                return toPts(it, profile).toIndexSet().intersect(spectrumIndices);
                }).
            sorted(Comparator.comparingInt(IndexSet::low)).
            collect(Collectors.toList());

        List<IndexSet> excludedRegionsRanges = eRangePPM.stream().
            map( (it) -> {
                return toPts(it, profile).toIndexSet().intersect(spectrumIndices);
                }).
            sorted(Comparator.comparingInt(IndexSet::low)).
            collect(Collectors.toList());
        
        Log.log(logEnabled,"simplifiedParticipatingRegionsPPM= "+pRangePPM);
        Log.log(logEnabled,"selectedRegionRangePTS= "+participatingRegionRanges);
        Log.log(logEnabled,"");
        Log.log(logEnabled,"simplifiedExcludedRegionsPPM= "+eRangePPM);
        Log.log(logEnabled,"excludedRegionsPTS= "+excludedRegionsRanges);
        
        // inSRM is 1 at points inside any participating region, s is 0 inside any excluded region
        // and 1 elsewhere, and e is their product, so exclusion wins where both apply.
        double[] inSRM =new double[npts], s= new double[npts], e= new double[npts];
        
        // build a mask that will pick out the intensity values that are inside the SRM
        // participatingRegionsPPM then call it inSRM
        
        for (IndexSet region : participatingRegionRanges) 
            region.forEach(integer -> inSRM[integer]=1);
        
        // build an exclusion mask that is 0 inside the excluded regions
        
        for (int i=0;i<npts;i++) s[i]=1;
        for (IndexSet region : excludedRegionsRanges) 
            region.forEach(integer -> s[integer]=0);
        
        // Example: with 10 points, a participating region 2..6 and an excluded region 4..5, e is 1
        // only at points 2, 3 and 6, so three data points reach the fit.
        for (int i=0;i<npts;i++) e[i] = inSRM[i]*s[i];

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.reset();
        double[] binnedData = null;
        
        // trim the spectrum intensities to work only on the SRMs
        double[] maskedData = selectMasked(profile.getData().clone(), e);
        
        // Masked points are concatenated before binning, so a bin can span a gap between regions.
        // With 7 kept points and binResolution 3, sumBlocks yields 3 rows: the sums of points 0-2
        // and 3-5, and the lone point 6. A resolution of 1 or less skips binning.
        if (binResolution>1)
            {
            binnedData = sumBlocks(maskedData,binResolution);
            }
        else 
            {
            binnedData=maskedData;
            }
            
        int nrows= binnedData.length;
        // Dividing by the mass scale matches simulateCompound, which scales each simulated column
        // by the same factor, so the data and the model share units.
        for (int i=0;i<nrows;i++) binnedData[i]=binnedData[i]*(1/profile.getMassScale());
        
        int npot = participatingSites.size(); 
        
        DenseArray profileLFP = ArrayR064.FACTORY.copy(binnedData);
        
        // When no compound overlaps the inclusion regions, the result is a single error entry with
        // code 4, the index of the matching text in QpSolver.errorMessages, and no solver runs.
        if (npot==0)
            {
            result.put(createError(), Concentration.of(4.0));
            return result;
            }

        // One row per bin and one column per compound, in the name order of participatingSites.
        SparseStore simulationModel = SparseStore.R064.make(nrows,npot) ;
                
        stopwatch.reset();
        simulationModel.reset();

        int compndCounter=0;
        for (Map.Entry<Compound,Set<ClusterEntry>> entry : participatingSites.entrySet())
            {
            Compound compound = entry.getKey();
            Set<ClusterEntry> value = entry.getValue();
            // Each simulated column goes through the same mask and block size as the data, so row
            // i of the model lines up with row i of binnedData.
            double[] simulated = simulateCompound(profile, model, compound,value);
            double[] binnedSimulated;
            if (binResolution>1)
                {
                double[] maskedSimulated = selectMasked(simulated, e);
                binnedSimulated = sumBlocks(maskedSimulated,binResolution);
                }
            else
                {
                binnedSimulated = selectMasked(simulated, e);
                }
                
            // Only positive simulated values are stored; a zero or negative value leaves its
            // sparse cell at zero.
            for (int i=0;i<binnedSimulated.length;i++)
                if (binnedSimulated[i]>0)
                    simulationModel.set(i,compndCounter,binnedSimulated[i]);

            compndCounter++;
            }
        
        Log.log(logEnabled,"binned and stored the model in "+String.valueOf(stopwatch.stop(CalendarDateUnit.MILLIS)));
        
        List<Range> constraints = new ArrayList<>();

        // Bounds are added in the same name order as the columns. Each compound's lower bound is
        // 0. Its upper bound is 1e10 unless bounding is on and the phase limit is a number; then
        // it is potConcMultiplier times that limit, so 2 x 0.5 gives 1.0.
        participatingSites.forEach((cmpd,sites) -> {
            double upperBound = 1e10;

            if (isUpperBounded)
                {
                double mUpper = PhaseLimitCalculator.computeMaxPhaseError(profile, cmpd).value();
                if (!Double.isNaN(mUpper)) upperBound = potConcMultiplier*mUpper;
                }
            // A computed upper bound of exactly 0, for instance from a zero multiplier, is
            // replaced by 1.
            if (upperBound==0) upperBound=1;
            constraints.add(new Range(0,upperBound));
            });
        
        long startFit = System.currentTimeMillis();
        
        // Both solver paths get the same model, data, bounds, pass limit and penalty. No diagonal
        // weights are passed, so QpSolver starts every point at weight 1.
        FitResult fitResult;
        
        // do the actual fitting
        if(useJniFast)
            {
            fitResult = JniFastMath.solvePenalizedQp(simulationModel, false, profileLFP, null, constraints, 
                maxIterations, qpPenalty, progressListener, cancelHandle);
            }
        else
            {
            fitResult = QpSolver.fitIterative(simulationModel, false, profileLFP, null, constraints, 
                maxIterations, qpPenalty, progressListener, cancelHandle);
            }
        
        Log.log("\t\tfitByQPsparse with OJAlgo "+String.valueOf(System.currentTimeMillis()-startFit)+" milliseconds");
        Log.log(logEnabled,"reached a solution in "+fitResult.getIterations()+" iterations");
        Log.log(logEnabled,"possible error code= "+fitResult.getErrorCode());
      
        // Success is judged only by whether coefficients are present; the error code is not
        // checked on this path.
        if (fitResult.getCoefficients()!=null)
            {
            int ct=0;
            double[] fittedProfile=fitResult.getCoefficients();
            // Coefficients are read in the same name order as the columns, so the ct-th value
            // belongs to the ct-th compound.
            Iterator<Compound> it = participatingSites.keySet().iterator();
            while(it.hasNext())
                {
                Compound c = it.next();                
                result.put(c.getId(), Concentration.of(fittedProfile[ct++], true));
                }
            }
        else
            {
            // Cancellation is only logged here. The code itself comes from the fit result; it is 5
            // when QpSolver saw the cancel flag before any solve.
            if(cancelHandle.isCancelled())
                {
                Log.log("user cancelled the operation");
                }
            result.put(createError(), Concentration.of(fitResult.getErrorCode()));
            }
        return result;
        }

    /**
     * Returns the unit-concentration spectrum of the selected clusters of one compound, scaled by
     * the inverse mass scale. The compound is set to concentration 1 while BaselineModel renders
     * it into the array. Afterwards it is set to the concentration the model holds for its id,
     * which may differ from the value the compound held on entry.
     */
    private static double[] simulateCompound(Spectrum profile, ClusterModel model, Compound lastCompound, Set<ClusterEntry> value)
        {
        int npts = profile.getSize();
        double[] simulated = new double[npts];
        double norme = profile.getMassScale();
        double scale = 1.0/norme;
        Concentration c = model.getConcentration(lastCompound.getId());
        lastCompound.setConcentration(Concentration.of(1.0));            
        Set<SiteIndex> dsiteSelectionSet = new HashSet<>();
        value.forEach((value1) -> {
            lastCompound.forEachSite(value1.getIndex(), (site) -> {
                SiteIndex si = new SiteIndex(value1.getIndex(),site);
                dsiteSelectionSet.add(si);
                });
            });
        BaselineModel blm = new BaselineModel(lastCompound, profile, dsiteSelectionSet, true);
        blm.apply(false, new double[][]{ simulated });
        for (int i=0;i<npts;i++) simulated[i]*=scale;
        lastCompound.setConcentration(c);
        return simulated;
        }

    /** convert a PPM range into a points range */
    public static Range toPts(Range r, Spectrum profile)
        {
        double rA=r.getLower();
        double rB=r.getUpper();
        double a=profile.convert(Unit.PPM, Unit.PTS, rA);
        double b=profile.convert(Unit.PPM, Unit.PTS, rB);
        return new Range(a,b);
        }
    
    /**
     * Returns true as soon as any region intersects the PPM range of the given cluster. An empty
     * region set gives false, which drops every cluster.
     */
    private static boolean overlaps(Compound compound, int clusterId, Set<Range> regionsPPM)
        {
        boolean overlaps = false;
        for(Range r : regionsPPM)
            {
            if(r.intersect(compound.getRange(clusterId, true)) != null)
                {
                overlaps = true;
                break;
                }
            }
        return overlaps;
        }
    
    /** mask an array of values by returning only those values in in mask that are 1; return a usually shorter array than values */
    private static double[] selectMasked(double[] values, double[] mask) {
        // The output length is the sum of the mask, so the mask is expected to hold only 0s and 1s
        // and to be at least as long as values. Values where the mask is 1 are copied in their
        // original order.
        double s = 0;
        for (int i=0;i<values.length;i++)
            s+=mask[i];
        
        double[] t = new double[(int)s];
        int k=0;
        for (int i=0;i<values.length;i++)
            if (mask[i]==1) t[k++] = values[i];
        
        return t;
        
    }
    
    /** blockSize is the size of the blocks ; array is already filled with the elements */
    private static double[] sumBlocks(double[] array, int blockSize)
    {
        // Sums consecutive runs of blockSize elements, and the last block takes whatever remains.
        // For example, 10 elements in blocks of 4 give ceil(2.5) = 3 sums, covering elements 0-3,
        // 4-7 and 8-9. An empty array gives an empty result.
        int n = array.length, i, j;
        int nb = (int)Math.ceil(n/(double)blockSize);
        double[] block_sum_array = new double[nb];
        for(i=0;i<nb;++i){
            int this_block_start = i*blockSize;
            int this_block_end = Math.min(this_block_start + blockSize, n);

            double block_sum = 0.0d;
            for(j=this_block_start;j<this_block_end;++j) block_sum += array[j];
            block_sum_array[i] = block_sum;
        }
        
        return block_sum_array;
    }

    /**
     * A random UUID makes each call return a distinct key; the caller stores the error code as the
     * value under it.
     */
    public static ClusterId createError()
        {
        return new ClusterId(UUID.randomUUID(), 1L, "ERROR");
        }
    }
