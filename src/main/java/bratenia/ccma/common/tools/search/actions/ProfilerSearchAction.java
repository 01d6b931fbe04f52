package bratenia.ccma.common.tools.search.actions;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Profiler's grouped search: like {@link CompoundSearchAction}, but with a row per compound, the compounds with
 * the most clusters at the ppm first. Searching at several ranges (the clusters of a compound), it can keep only the
 * compounds with a cluster at each range: those that match the compound.
 */
public class ProfilerSearchAction extends CompoundSearchAction
{
    private final boolean matchAll;

    public ProfilerSearchAction(BatchContext context)
    {
        this(context, null, false);
    }

    /**
     * @param at the ppm ranges to search at, or null to ask the user
     * @param matchAll whether a compound must have a cluster at every range
     */
    public ProfilerSearchAction(BatchContext context, List<Range> at, boolean matchAll)
    {
        super(context, at);
        this.matchAll = matchAll;
    }

    @Override
    protected String getTitle()
    {
        return matchAll ? "Compound match" : "Profiler search";
    }

    @Override
    protected List<String[]> rows(Map<CompoundDefinition,List<Integer>> found, List<Range> ranges, double frequency, ClusterModel profile)
    {
        List<String[]> rows = new ArrayList<>(List.<String[]>of(new String[] {"Compound", "Clusters found", "Positions (ppm)", "Profiled"}));
        found.entrySet().stream().filter(e -> !matchAll || ranges.stream().allMatch(r -> search(List.of(r), frequency).containsKey(e.getKey())))
            .sorted(Comparator.comparing((Map.Entry<CompoundDefinition,List<Integer>> e) -> -e.getValue().size()).thenComparing(e -> e.getKey().getName()))
            .forEach(e -> rows.add(new String[] {e.getKey().getName(), e.getValue().size() + " of " + e.getKey().getClusterCount(),
                e.getValue().stream().map(c -> String.format("%.3f", e.getKey().getClusterPpm(c))).collect(Collectors.joining(", ")),
                profile != null && profile.isProfiled(e.getKey().getId()) ? "yes" : ""}));
        return rows;
    }
}
