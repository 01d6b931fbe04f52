package bratenia.utils.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Listeners registered for one key or for all keys; an event for a key reaches the listeners of that key and the global ones.
 */
public final class ListenerRegistry<K,L>
{
    private final List<L> global = new ArrayList<>();
    private final Map<K,List<L>> byKey = new HashMap<>();

    /** Listens to every key. */
    public void addListener(L listener)
    {
        global.add(listener);
    }

    /**
     * Listens to one key; a null key means all keys.
     * @param first whether the listener is told before the ones already registered
     */
    public void addListenerFor(boolean first, L listener, K key)
    {
        List<L> list = key == null ? global : byKey.computeIfAbsent(key, k -> new ArrayList<>());
        if (first)
            list.add(0, listener);
        else
            list.add(listener);
    }

    /** Removes the listener from every key it listens to. */
    public void removeListener(L listener)
    {
        global.remove(listener);
        byKey.values().removeIf(list -> list.remove(listener) && list.isEmpty());
    }

    public void fireEvent(K key, Consumer<L> event)
    {
        List<L> targets = new ArrayList<>(byKey.getOrDefault(key, List.of()));
        targets.addAll(global);
        targets.forEach(event);
    }
}
