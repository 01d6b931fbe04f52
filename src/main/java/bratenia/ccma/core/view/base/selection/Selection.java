package bratenia.ccma.core.view.base.selection;

/**
 * What is selected on a plot: one object, or nothing.
 */
public class Selection
{
    /** What {@link #select} does with the object: deselect it, or make it the one selected. */
    public enum Mode
    {
        NONE, SINGLE
    }

    private Object selected;

    /** The selected object, or null. */
    public Object getSelected()
    {
        return selected;
    }

    public void clear()
    {
        selected = null;
    }

    /**
     * Selects or deselects the object; {@link Selections#ALL} deselects everything.
     * @param extend whether to add to the selection; a plot selects one object at a time, so it replaces it
     */
    public void select(Object what, Mode mode, boolean extend)
    {
        if (mode == Mode.SINGLE)
            selected = what == Selections.ALL ? null : what;
        else if (what == Selections.ALL || what == selected)
            selected = null;
    }
}
