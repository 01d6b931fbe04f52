package bratenia.ccma.core.view.base.selection;

/**
 * Objects that stand for a set of selectable objects.
 */
public final class Selections
{
    /** Every object of the plot. */
    public static final Object ALL = new Object();

    private Selections()
    {
    }
}
