/*
 * Holds the result of fitting a profile to a spectrum. It keeps three sorted maps: a concentration
 * and a State of flags per compound, and a position offset per cluster. A compound counts as
 * profiled once it has a concentration entry; addTarget and setConcentration add its concentration
 * and its State together. Offsets are stored separately and can be set for clusters of compounds
 * that are not profiled. The owner flags are kept apart from this state, and are neither copied
 * nor compared.
 */
package bratenia.ccma.core.model.fit;

import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * A profile fitted to a spectrum: the profiled compounds with their concentrations and flags, and the position
 * offsets (ppm) of their clusters.
 */
public final class ClusterModel
{
    /** The flags of one profiled compound. */
    public static final class State
    {
        private boolean starred;
        private boolean pinned;
        private boolean hidden;
        private boolean modified;
        /**
         * Null means no custom colour, which is exactly what hasCustomColor tests.
         */
        private String customColor;

        State()
        {
        }

        /**
         * Used by ClusterModel's copy constructor, so flags changed on the copy leave the
         * original's flags alone.
         */
        State(State o)
        {
            starred = o.starred;
            pinned = o.pinned;
            hidden = o.hidden;
            modified = o.modified;
            customColor = o.customColor;
        }

        public boolean isStarred()
        {
            return starred;
        }

        public void setStarred(boolean starred)
        {
            this.starred = starred;
        }

        public boolean isPinned()
        {
            return pinned;
        }

        public void setPinned(boolean pinned)
        {
            this.pinned = pinned;
        }

        public boolean isHidden()
        {
            return hidden;
        }

        public void setHidden(boolean hidden)
        {
            this.hidden = hidden;
        }

        public boolean isModified()
        {
            return modified;
        }

        public void setModified(boolean modified)
        {
            this.modified = modified;
        }

        public boolean hasCustomColor()
        {
            return customColor != null;
        }

        /** The custom colour (a web colour), or null. */
        public String getCustomColor()
        {
            return customColor;
        }

        public void setCustomColor(String customColor)
        {
            this.customColor = customColor;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof State))
                return false;
            State s = (State) o;
            // Compares every flag and the colour; Objects.equals treats two null colours as equal.
            return starred == s.starred && pinned == s.pinned && hidden == s.hidden && modified == s.modified && Objects.equals(customColor, s.customColor);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(starred, pinned, hidden, modified, customColor);
        }
    }

    /**
     * Keys sort in ClusterId order (name ignoring case, then UUID). Having a key here is what
     * makes a compound profiled.
     */
    private final Map<ClusterId,Concentration> concentrations = new TreeMap<>();
    /**
     * Gains keys only together with concentrations, so both maps hold the same compounds.
     */
    private final Map<ClusterId,State> states = new TreeMap<>();
    /**
     * Holds only offsets that were set explicitly; getPhase reports ZERO for any cluster missing
     * here.
     */
    private final Map<ClusterEntry,ParameterValue> phases = new TreeMap<>();
    /**
     * Names of owners currently changing the model.
     */
    private final Set<String> flags = new HashSet<>();

    public ClusterModel()
    {
    }

    public ClusterModel(ClusterModel other)
    {
        // Concentration and ParameterValue objects are shared with the other model, while each
        // State is copied. The owner flags start empty.
        concentrations.putAll(other.concentrations);
        other.states.forEach((id, s) -> states.put(id, new State(s)));
        phases.putAll(other.phases);
    }

    /** Adds a compound to the profile, without a concentration. */
    public void addTarget(ClusterId id)
    {
        // putIfAbsent keeps an existing concentration and State, so adding a compound again resets
        // neither its value nor its flags.
        concentrations.putIfAbsent(id, Concentration.NONE);
        states.putIfAbsent(id, new State());
    }

    public boolean isProfiled(ClusterId id)
    {
        return concentrations.containsKey(id);
    }

    /** The profiled compounds, sorted by name. */
    public Set<ClusterId> getCompounds()
    {
        // A live key view in name order; later changes to the model show through it.
        return concentrations.keySet();
    }

    public int profiledCount()
    {
        return concentrations.size();
    }

    /** The concentration of a compound, {@link Concentration#NONE} if it is not known. */
    public Concentration getConcentration(ClusterId id)
    {
        return concentrations.getOrDefault(id, Concentration.NONE);
    }

    /** Sets a compound's concentration; the compound joins the profile. */
    public void setConcentration(ClusterId id, Concentration c)
    {
        // addTarget runs first so the compound also gets a State; the put then replaces the NONE
        // placeholder.
        addTarget(id);
        concentrations.put(id, c);
    }

    public void applyConcentrations(Map<ClusterId,Concentration> values)
    {
        // Each entry goes through setConcentration, so every compound in the map joins the
        // profile.
        values.forEach(this::setConcentration);
    }

    public void forEachConcentration(BiConsumer<ClusterId,Concentration> action)
    {
        concentrations.forEach(action);
    }

    /** The flags of a profiled compound, or null. */
    public State getState(ClusterId id)
    {
        // Returns the stored State itself, so its setters change this model directly.
        return states.get(id);
    }

    public boolean isFitted(ClusterId id)
    {
        return getConcentration(id).isFitted();
    }

    /** Whether a cluster of the compound has been moved. */
    public boolean isTransformed(ClusterId id)
    {
        // Any nonzero offset makes this true; a compound with no stored offsets gives false.
        return getPeakFits(id).values().stream().anyMatch(v -> v.value() != 0);
    }

    public boolean isModified(ClusterId id)
    {
        State s = states.get(id);
        // A compound without a State counts as unmodified.
        return s != null && s.isModified();
    }

    /** A cluster's position offset, {@link ParameterValue#ZERO} when it has none. */
    public ParameterValue getPhase(ClusterEntry entry)
    {
        // A cluster that reads as ZERO is not stored, so getAllEntries lists only offsets that
        // were set.
        return phases.getOrDefault(entry, ParameterValue.ZERO);
    }

    public void setPhase(ClusterEntry entry, ParameterValue value)
    {
        phases.put(entry, value);
    }

    /** The offsets of a compound's clusters. */
    public Map<ClusterEntry,ParameterValue> getPeakFits(ClusterId id)
    {
        // Scans all offsets into a fresh map, e.g. with A#0, A#1 and B#0 stored, asking for A
        // gives {A#0, A#1}; edits to the result do not reach the model.
        Map<ClusterEntry,ParameterValue> result = new TreeMap<>();
        phases.forEach((e, v) -> {
            if (e.getClusterId().equals(id))
                result.put(e, v);
        });
        return result;
    }

    public void setPeakFits(Map<ClusterEntry,ParameterValue> values)
    {
        // Merges the given offsets; clusters not in values keep their offsets.
        phases.putAll(values);
    }

    public Map<ClusterEntry,ParameterValue> getAllEntries()
    {
        // A copy, so callers cannot change the stored offsets through it.
        return new TreeMap<>(phases);
    }

    /** Marks the model as being changed by an owner (e.g. "snapper"), or no longer. */
    public void setFlag(String owner, boolean on)
    {
        // A set, so turning on the same owner twice needs only one call to turn it off.
        if (on)
            flags.add(owner);
        else
            flags.remove(owner);
    }

    @Override
    public boolean equals(Object o)
    {
        // Leaves out the owner flags, so a model that is being edited still equals its copy.
        return o instanceof ClusterModel && concentrations.equals(((ClusterModel) o).concentrations) && states.equals(((ClusterModel) o).states) && phases.equals(((ClusterModel) o).phases);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(concentrations, states, phases);
    }
}
