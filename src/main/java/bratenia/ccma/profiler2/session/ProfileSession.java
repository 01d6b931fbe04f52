package bratenia.ccma.profiler2.session;

import bratenia.ccma.common.model.hub.SpectrumHub;
import bratenia.ccma.common.model.hub.SpectrumRef;
import bratenia.ccma.core.model.compound.Compound;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.profiler2.clusters.ClusterSet;
import bratenia.ccma.profiler2.clusters.ProfilerListenerBase;
import bratenia.utils.fx.UiThread;
import bratenia.utils.range.Range;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * The document of the Profiler: the primary spectrum with its profile, the selected compounds, the locks of the
 * tasks working on it and the modified flag. Changes reach the listeners of its {@link ClusterSet}.
 */
public final class ProfileSession
{
    private static final String EVENT_GROUP = "profiler";

    private final ClusterSet clusterSet = new ClusterSet(this);
    /**
     * Insertion order is kept; getActiveClusterId takes the first element when only one is
     * selected.
     */
    private final Set<ClusterId> selection = new LinkedHashSet<>();
    /**
     * A set of owners: locking twice for one owner counts once, and one unlock releases it.
     */
    private final Set<String> locks = new HashSet<>();
    private SpectrumRef spectrum;
    private ClusterModel clusterModel;
    private Path searchFile;
    private Range selectedRegion;
    private boolean modified;
    private Path file;
    private final javafx.beans.property.BooleanProperty navigatorShown = new javafx.beans.property.SimpleBooleanProperty();
    private final javafx.beans.property.BooleanProperty enforceTransformWindows = new javafx.beans.property.SimpleBooleanProperty();
    private int operations;
    private boolean changedInOperation;

    public boolean hasData()
    {
        return spectrum != null;
    }

    /** The primary spectrum, or null. */
    public Spectrum getSpectrum()
    {
        return spectrum == null ? null : spectrum.getSpectrum();
    }

    /** Opens a spectrum (null closes it) under the name it is shown under. */
    public void setSpectrum(Spectrum spectrum, String name)
    {
        // The hub hears of the old spectrum's removal before the new one is added.
        if (this.spectrum != null)
            SpectrumHub.getInstance().spectrumRemoved(this.spectrum, EVENT_GROUP);
        this.spectrum = spectrum == null ? null : new SpectrumRef(name, spectrum);
        if (this.spectrum != null)
            SpectrumHub.getInstance().spectrumAdded(this.spectrum, EVENT_GROUP);
        clustersChanged();
    }

    public ClusterModel getClusterModel()
    {
        return clusterModel;
    }

    public void setClusterModel(ClusterModel clusterModel)
    {
        this.clusterModel = clusterModel;
        // The selection is trimmed to the new profile's compounds; a null profile clears it.
        selection.retainAll(clusterModel == null ? Set.of() : clusterModel.getCompounds());
        clustersChanged();
    }

    public ClusterSet getClusterSet()
    {
        return clusterSet;
    }

    /** The profiled library compound that is the chemical-shift reference, or null. */
    public Compound getReferenceCompound()
    {
        if (clusterModel == null)
            return null;
        for (ClusterId id : clusterModel.getCompounds())
            if (CompoundLibrary.getInstance().contains(id) && CompoundLibrary.getInstance().find(id).isReference())
                return clusterSet.getCompound(id);
        return null;
    }

    public Set<ClusterId> getSelectedClusterIds()
    {
        // A copy; changing it does not change the selection.
        return Set.copyOf(selection);
    }

    /** The clusters of the selected compounds. */
    public Set<ClusterEntry> getSelectedClusterEntries()
    {
        // The TreeSet orders the entries and drops duplicates.
        Set<ClusterEntry> entries = new TreeSet<>();
        for (ClusterId id : selection) {
            Compound c = clusterSet.getCompound(id);
            // A selected id with no compound in the cluster set gives no entries.
            for (int i = 0; c != null && i < c.getClusterCount(); i++)
                entries.add(new ClusterEntry(id, i));
        }
        return entries;
    }

    /** The one selected compound, or null. */
    public ClusterId getActiveClusterId()
    {
        return selection.size() == 1 ? selection.iterator().next() : null;
    }

    public Set<ClusterId> saveSelection()
    {
        return getSelectedClusterIds();
    }

    /** Selects the compounds, those of the profile only. */
    public void restoreSelection(Set<ClusterId> ids)
    {
        Set<ClusterId> next = new LinkedHashSet<>(ids);
        next.retainAll(clusterModel == null ? Set.of() : clusterModel.getCompounds());
        // Fires only when the selection really changes.
        if (!next.equals(selection)) {
            selection.clear();
            selection.addAll(next);
            fire(ProfilerListenerBase::selectionChanged);
        }
    }

    /** Whether a profiled compound is not hidden. */
    public boolean hasUnhiddenPeaks()
    {
        return clusterModel != null && clusterModel.getCompounds().stream().anyMatch(id -> !clusterModel.getState(id).isHidden());
    }

    /** Locks the session for an owner's task; it stays locked while any owner holds it. */
    public void lock(String owner)
    {
        // Fires only on the change from unlocked to locked.
        if (locks.add(owner) && locks.size() == 1)
            clustersChanged();
    }

    public void unlock(String owner)
    {
        // Fires only when the last owner lets go; unlocking an owner that holds no lock does
        // nothing.
        if (locks.remove(owner) && locks.isEmpty())
            clustersChanged();
    }

    public boolean isLocked()
    {
        return !locks.isEmpty();
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        // Fires only on a real change of the flag.
        boolean changed = this.modified != modified;
        this.modified = modified;
        if (changed)
            fire(ProfilerListenerBase::clustersChanged);
    }

    /** The file of the last peak search, or null. */
    public Path getSearchFile()
    {
        return searchFile;
    }

    public void setSearchFile(Path searchFile)
    {
        this.searchFile = searchFile;
        fire(ProfilerListenerBase::clustersChanged);
    }

    /** The region selected on the spectrum, in the unit, or null. */
    public Range selectedRegion(Unit unit)
    {
        // Needs an open spectrum whenever a region is set.
        return selectedRegion == null ? null : getSpectrum().convertRange(Unit.PPM, unit, selectedRegion);
    }

    /** @param ppm the selected region in ppm, or null */
    public void setSelectedRegion(Range ppm)
    {
        selectedRegion = ppm;
    }

    /** Holds back the change events until the matching {@link #endOperation}; a background task may call both. */
    public synchronized void beginOperation(String owner)
    {
        // Operations nest: each begin needs exactly one end, and events stay held until the count
        // is back to 0.
        operations++;
    }

    /** Ends an operation; the change events held back reach the listeners on the FX thread. */
    public void endOperation(String owner)
    {
        boolean changed;
        synchronized (this) {
            // Only the outermost end releases the held events, whatever they were, as one
            // clustersChanged plus one selectionChanged.
            changed = --operations == 0 && changedInOperation;
            if (changed)
                changedInOperation = false;
        }
        if (changed) {
            clustersChanged();
            fire(ProfilerListenerBase::selectionChanged);
        }
    }

    /** Tells the listeners that the profile or its compounds changed. */
    public void clustersChanged()
    {
        // The cluster set is reset at once even inside an operation; only the event is held back.
        clusterSet.reset();
        fire(ProfilerListenerBase::clustersChanged);
    }

    private void fire(Consumer<ProfilerListenerBase> event)
    {
        synchronized (this) {
            // Checked under the lock, since begin and end may run on a background thread.
            if (operations > 0) {
                changedInOperation = true;
                return;
            }
        }
        // listeners are the table, the plot and the window: a background task must not reach them on its own thread
        UiThread.run(() -> clusterSet.fire(event));
    }

    /** Whether the window shows the cluster navigator. */
    public javafx.beans.property.BooleanProperty navigatorShownProperty()
    {
        return navigatorShown;
    }

    /** Whether cluster moves must stay inside the clusters' transform windows. */
    public javafx.beans.property.BooleanProperty enforceTransformWindowsProperty()
    {
        return enforceTransformWindows;
    }

    /** The file the document was read from or saved to, or null. */
    public Path getFile()
    {
        return file;
    }

    public void setFile(Path file)
    {
        this.file = file;
    }

    /** The name the primary spectrum is shown under, or null. */
    public String getSpectrumName()
    {
        return spectrum == null ? null : spectrum.getName();
    }
}
