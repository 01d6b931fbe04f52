/*
 * Carries the parameters of one concentration fit: inclusion and exclusion regions in PPM, the bin
 * size in points, the overshoot penalty, whether upper bounds apply, and the multiplier for those
 * bounds. fromProfile builds a default set from a spectrum and the stored preferences. copy
 * duplicates a settings object so its region arrays can be replaced without touching the source.
 * The prepend methods add new exclusion regions in front of the existing ones.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.utils.RegionParser;
import bratenia.utils.range.Range;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

public class FitSettings
    {
    private int resolution;
    private double penalty;
    private Range[]       exclusionRegions;
    private Range[]       inclusionRegions;
    private boolean upperBounded;
    private double potConcMultiplier;

    /**
     * Stores the given arrays themselves rather than copies, so later changes to their elements
     * show through here.
     */
    public FitSettings(Range[] inclusionRegions, Range[] exclusionRegions, int resolution, double penalty,
        boolean upperBounded, double potConcMultiplier)
        {
        this.resolution = resolution;
        this.penalty = penalty;
        this.exclusionRegions = exclusionRegions;
        this.inclusionRegions = inclusionRegions;
        this.upperBounded = upperBounded;
        this.potConcMultiplier = potConcMultiplier;
        }

    /**
     * The region arrays are copied shallowly through ArrayUtils.addAll with a null second array,
     * so the new arrays hold the same Range objects. A null argument throws
     * IllegalArgumentException, and a null region array stays null in the copy.
     */
    static public FitSettings copy(FitSettings p)
        {
        if (p==null) throw new IllegalArgumentException();
        double penalty = p.getPenalty();
        int resolution = p.getResolution();
        Range[] exclusionRegions = ArrayUtils.addAll(p.getExclusionRegions(), (Range[])null);
        Range[] inclusionRegions = ArrayUtils.addAll(p.getInclusionRegions(), (Range[])null);
        boolean upperBounded = p.isUpperBounded();
        double potConcMultiplier = p.getPotConcMultiplier();
        return new FitSettings(inclusionRegions, exclusionRegions, resolution, penalty, upperBounded, potConcMultiplier);
        }

    public int getResolution()
        {
        return resolution;
        }

    public double getPenalty()
        {
        return penalty;
        }

    public Range[] getExclusionRegions()
        {
        return exclusionRegions;
        }

    public Range[] getInclusionRegions()
        {
        return inclusionRegions;
        }

    public void setResolution(int resolution)
        {
        this.resolution = resolution;
        }

    public void setPenalty(double penalty)
        {
        this.penalty = penalty;
        }

    public void setExclusionRegions(Range[] exclusionRegions)
        {
        this.exclusionRegions = exclusionRegions;
        }

    public void setInclusionRegions(Range[] inclusionRegions)
        {
        this.inclusionRegions = inclusionRegions;
        }

    public boolean isUpperBounded()
        {
        return upperBounded;
        }

    public void setUpperBounded(boolean upperBounded)
        {
        this.upperBounded = upperBounded;
        }

    public double getPotConcMultiplier()
        {
        return potConcMultiplier;
        }

    public void setPotConcMultiplier(double potConcMultiplier)
        {
        this.potConcMultiplier = potConcMultiplier;
        }

    @Override
    public String toString()
        {
        String inclusionList="";
        String exclusionList="";
        // Each region's describe() text is followed by a comma, so both lists end with a trailing
        // comma.
        for (Range range : inclusionRegions) inclusionList+=range.describe()+",";
        for (Range range : exclusionRegions) exclusionList+=range.describe()+",";

        return "inclusionRegions = "+inclusionList
            +"\nexclusionRegions_= "+exclusionList
            +"\npenaltyFactor = "+penalty
            +" resolutionPts= "+resolution
            +"\nisUpperBounded= "+upperBounded
            +"\npotConcMultipler= "+potConcMultiplier
            +"\n";
        }

    public static FitSettings fromProfile(Spectrum profile)
        {
        // The inclusion region spans the whole spectrum, points 0 to size, converted to PPM.
        Range allPtsRange = new Range(0.0, profile.getSize());
        Range inclusionRegionPPM = PeakAnalysis.convertRange(allPtsRange, Unit.PTS, Unit.PPM, profile);
        Range[] inclusionRegions = new Range[]
            {
            inclusionRegionPPM
            };
        
        // The exclusions are the profile's peak-width ranges plus the regions parsed from the
        // excluded-regions preference, which are added into the collection that peakWidthRanges
        // returns.
        Collection<Range> excludeRanges = PeakAnalysis.peakWidthRanges(profile);
        // Reloading first makes the reads below see the currently stored preference values.
        Preferences.reload();        
        Range[] prefsPPM = RegionParser.parse(Preferences.getString("profiler.conclinearfit.excludedregions"));
        for (Range r : prefsPPM) excludeRanges.add(r);
        
        Range[] exclusionRegions = excludeRanges.toArray(new Range[0]);
        int resolution = Preferences.getInt("profiler.conclinearfit.resolution");
        double penalty = Preferences.getDouble("profiler.conclinearfit.penalty");
        // The stored flag is inverted: an unconstrained value of true means no upper bounds.
        boolean upperBounded = !Preferences.getBoolean("profiler.conclinearfit.unconstrained");
        double potConcMultiplier = Preferences.getDouble("profiler.conclinearfit.potconcmultiplier");
        return new FitSettings(inclusionRegions,exclusionRegions, resolution, penalty, upperBounded, potConcMultiplier);
        }

    /**
     * The given regions come before the existing ones in the new array.
     */
    public void prependExclusionRegions(Range[] list)
        {        
        this.exclusionRegions = ArrayUtils.addAll(list, this.exclusionRegions); // CAN return null
        }

    /**
     * Converts the collection to an array in its iteration order and prepends that array.
     */
    public void addExclusionRegions(Collection<Range> list)
        {
        prependExclusionRegions(list.toArray(new Range[0]));
        }
    }
