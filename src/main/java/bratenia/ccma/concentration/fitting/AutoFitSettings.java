/*
 * Holds the loop counts and CPU count for an automatic fit, each starting from a stored preference
 * except the refinement count, which starts at 2. The preference reads run on every construction,
 * so a new instance takes the currently stored values, while an existing instance keeps its own
 * values until a setter changes them.
 */
package bratenia.ccma.concentration.fitting;

import bratenia.ccma.application.settings.Preferences;

public class AutoFitSettings
    {
    private int defaultSnappingLoops = Preferences.getInt("profiler.autofit.snappingloops"); // default via prefs
    private int defaultMonteCarloLoops = Preferences.getInt("profiler.autofit.montecarloloops"); // default via prefs
    private int defaultRefinements = 2; // default via code
    
    private int monteCarloLoops = defaultMonteCarloLoops;
    private int snappingLoops = defaultSnappingLoops;
    private int refinements = defaultRefinements;
    
    public int getSnappingLoops() { return this.snappingLoops; }
    
    public void setSnappingLoops(int snappingLoops) { this.snappingLoops = snappingLoops; }
    
    public int getMonteCarloLoops() { return this.monteCarloLoops; }
    
    public void setMonteCarloLoops(int monteCarloLoops) { this.monteCarloLoops = monteCarloLoops; }
    
    public int getRefinements() { return this.refinements; }
    
    public void setRefinements(int refinements) { this.refinements = refinements; }
    
    private int cpuCount = Preferences.getInt("profiler.autofit.montecarloncpus");

    public int getCpuCount() { return this.cpuCount; }

    public void setCpuCount(int cpuCount) { this.cpuCount = cpuCount; }
    }
