package bratenia.ccma.app.ui.order;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The drawing order of a plot's lines: a line of a higher order is drawn over one of a lower order.
 */
public final class DrawOrder
{
    private static final Map<Object,Integer> ORDERS = new WeakHashMap<>();

    private DrawOrder()
    {
    }

    public static synchronized void setOrder(Object line, Integer order)
    {
        ORDERS.put(line, order);
    }

    /** The line's order, 0 if none was set. */
    public static synchronized int getOrder(Object line)
    {
        return ORDERS.getOrDefault(line, 0);
    }
}
