package bratenia.ccma.core.ui.lock;

import bratenia.utils.fx.UiThread;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.Cursor;
import javafx.scene.Node;

/**
 * Locks a node against input while a task works on what it shows: it takes no events and shows the wait cursor.
 * Locks nest; callable from any thread.
 */
public final class ComponentLock
{
    private static final Map<Node,Integer> LOCKS = new WeakHashMap<>();

    private ComponentLock()
    {
    }

    public static void lock(Node node)
    {
        change(node, 1);
    }

    public static void unlock(Node node)
    {
        change(node, -1);
    }

    private static void change(Node node, int by)
    {
        if (node == null)
            return;
        UiThread.run(() -> {
            int n = Math.max(0, LOCKS.getOrDefault(node, 0) + by);
            LOCKS.put(node, n);
            node.setMouseTransparent(n > 0);
            node.setCursor(n > 0 ? Cursor.WAIT : null);
        });
    }
}
