package bratenia.ccma.core.model.compounds;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.groups.ProfileGroup;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.profile.StaticProfileGroup;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The compound sets by key: the reference compounds of each installed spectrometer frequency (the key is the
 * frequency in MHz) and the named compound sets (small keys).
 */
public final class ProfileRegistry
{
    /** The spectrometer frequencies (MHz) whose reference compounds exist, installed or not. */
    public static final Set<Integer> FREQUENCIES = Set.of(400, 500, 600, 700, 800);

    private final Map<Integer,ProfileGroup> groups = new TreeMap<>();
    private final List<ProfileListener> listeners = new CopyOnWriteArrayList<>();

    ProfileRegistry()
    {
        groups.put(1, new CompoundProfile(UUID.nameUUIDFromBytes("library".getBytes(StandardCharsets.UTF_8)), "Library compounds", library()));
        install(600);
    }

    private static Set<ClusterId> library()
    {
        return CompoundLibrary.getInstance().getDefinitions().stream().map(CompoundDefinition::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The set of the key, or null. */
    public synchronized ProfileGroup getGroup(int key)
    {
        return groups.get(key);
    }

    public synchronized boolean holds(ProfileGroup group)
    {
        return groups.containsValue(group);
    }

    synchronized Set<Integer> getCompoundSetKeys()
    {
        return groups.keySet().stream().filter(k -> !FREQUENCIES.contains(k)).collect(Collectors.toCollection(TreeSet::new));
    }

    /** The frequencies whose reference compounds are installed. */
    public synchronized Set<Integer> getInstalled()
    {
        return groups.keySet().stream().filter(FREQUENCIES::contains).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Installs the reference compounds of a frequency and tells the listeners. */
    public void install(int frequency)
    {
        String name = "Reference compounds " + frequency + " MHz";
        ProfileGroup group = new StaticProfileGroup(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, library());
        synchronized (this) {
            groups.put(frequency, group);
        }
        listeners.forEach(l -> l.groupChanged(group, name));
    }

    public void addListener(ProfileListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ProfileListener listener)
    {
        listeners.remove(listener);
    }
}
