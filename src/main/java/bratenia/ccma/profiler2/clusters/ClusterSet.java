package bratenia.ccma.profiler2.clusters;

import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The compounds of a session's profile placed on its spectrum, with the listeners to the session's clusters.
 */
public final class ClusterSet
{
    private final ProfileSession session;
    private final Map<ClusterId,Compound> compounds = new HashMap<>();
    /** The concentration each compound was first placed with on the spectrum, before the user's changes. */
    private final Map<ClusterId,Concentration> placed = new HashMap<>();
    private Spectrum placedOn;
    private final List<ProfilerListenerBase> listeners = new ArrayList<>();
    private boolean fitting;

    public ClusterSet(ProfileSession session)
    {
        this.session = session;
    }

    /** The profiled compound placed on the spectrum, or null for an id that is no library compound of the profile. */
    public synchronized Compound getCompound(ClusterId id)
    {
        ClusterModel model = session.getClusterModel();
        if (model == null || session.getSpectrum() == null || !model.isProfiled(id) || !CompoundLibrary.getInstance().contains(id))
            return null;
        return compounds.computeIfAbsent(id, k -> {
            Compound c = CompoundLibrary.getInstance().load(k);
            c.applySpectrum(session.getSpectrum());
            c.setClusterModel(model);
            placed.putIfAbsent(k, model.getConcentration(k));
            return c;
        });
    }

    /** Whether no compound is profiled. */
    public boolean isEmpty()
    {
        ClusterModel model = session.getClusterModel();
        return model == null || model.getCompounds().stream().allMatch(id -> getCompound(id) == null);
    }

    /** The concentration the placed compound's line was made with, before the user scaled, nudged or imported it. */
    public synchronized Concentration getConcentration(ClusterId id)
    {
        ClusterModel model = session.getClusterModel();
        return model == null ? Concentration.NONE : placed.getOrDefault(id, model.getConcentration(id));
    }

    /** The points of the spectrum where a compound placed on it has its peaks, or null when it isn't placed. */
    public Collection<Integer> getAssignedPeaks(ClusterId id)
    {
        Compound c = getCompound(id);
        if (c == null)
            return null;
        java.util.TreeSet<Integer> points = new java.util.TreeSet<>();
        for (int k = 0; k < c.getClusterCount(); k++)
            for (int p = 0; p < c.getPeakCount(k); p++) {
                int pt = (int) Math.round(session.getSpectrum().convert(bratenia.ccma.core.units.Unit.PPM, bratenia.ccma.core.units.Unit.PTS, c.getPpm(k, p)));
                if (pt >= 0 && pt < session.getSpectrum().getSize())
                    points.add(pt);
            }
        return points.isEmpty() ? null : points;
    }

    public boolean isFitting()
    {
        return fitting;
    }

    public void setFitting(boolean fitting)
    {
        this.fitting = fitting;
    }

    public void addListener(ProfilerListenerBase listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ProfilerListenerBase listener)
    {
        listeners.remove(listener);
    }

    /** Drops the placed compounds, after the spectrum or the profile changed; another spectrum also drops their concentrations. */
    public synchronized void reset()
    {
        compounds.clear();
        if (placedOn != session.getSpectrum())
            placed.clear();
        placedOn = session.getSpectrum();
    }

    public void fire(Consumer<ProfilerListenerBase> event)
    {
        new ArrayList<>(listeners).forEach(event);
    }
}
