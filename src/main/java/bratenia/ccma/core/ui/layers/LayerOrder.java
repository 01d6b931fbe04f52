package bratenia.ccma.core.ui.layers;

import bratenia.ccma.app.graph.core.plots.LineBase;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The drawing order of a plot's layers: a layer of a higher order is drawn over one of a lower order.
 */
public final class LayerOrder
{
    private static final Map<LineBase,Integer> orders = Collections.synchronizedMap(new WeakHashMap<>());

    private LayerOrder()
    {
    }

    public static void setOrder(LineBase layer, int order)
    {
        orders.put(layer, order);
    }

    /** The order of the layer; 0 when none was set. */
    public static int getOrder(LineBase layer)
    {
        return orders.getOrDefault(layer, 0);
    }
}
