/*
 * Stores each line's attributes in one map keyed by line, and keeps each group's lines in a
 * separate ordered list keyed by owner. Adding or removing a line updates both maps, then fires a
 * line event keyed by the line and a contents event keyed by the owner. Attribute setters fire
 * only the matching line event. Every mutator writes its change before firing, so listeners always
 * read the updated state.
 */
package bratenia.ccma.legend.lines;

import bratenia.utils.FileUtils;
import bratenia.utils.listeners.ListenerRegistry;
import bratenia.utils.RegionParser;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Collection of lines data-models arranged as groups (owners) of named, colored, describable entities with a general or specific observer pattern for lines changes
 * ( all the lines' attributes are kept in one place )
 * All operations on this collection running in O(1), except obviously {@link #getLines(Object)} and {@link #setLinesOrder(Object, java.util.List)}.
 */
public final class LineModel
{
    /**
     * Line events are fired under the line's key and group events under the owner's key.
     */
    private final ListenerRegistry<Object,LineListener> lineListeners = new ListenerRegistry<>();
    private final ListenerRegistry<Object,ContentsListener> groupListeners = new ListenerRegistry<>();

    /**
     * Maps each line key to its attributes; containsLine and every getter read from this map.
     */
    private final HashMap<Object,LineEntry> entries = new HashMap<>();
    /**
     * Maps each owner to its lines in display order. An owner is present only while it has at
     * least one line.
     */
    private final HashMap<Object,List<Object>> groups = new HashMap<>();
    /**
     * Receives this model so it can read the colours lines already use.
     */
    private final PaletteCycler colorCycler = new PaletteCycler(this);

    /** Is the line belonging to a group ? */
    public boolean containsLine(Object line)
    {
        return entries.containsKey(line);
    }

    /**
     * Add a new line to the given group
     * @param line key of that line - must be unique accross model
     * @param owner key of the group on which this line should be added
     * @param name user-defined label of that line
     * @param description user-defined description of that line
     * @param color line rendering color
     * @param visible indeterminate if the line's visibility is taken care of by the model, i.e. when added, set this to null; or here's the visibility initial value that can then be changed.
     */
    public void addLine(Object line, Object owner, String name, String description, Color color, Boolean visible)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkNotNull(owner);
        Preconditions.checkArgument(!RegionParser.isBlank(name));
        Preconditions.checkNotNull(color);
        // Rejects a duplicate key before anything is stored, so a failed add leaves both maps
        // untouched.
        Preconditions.checkArgument(!containsLine(line));

        // A null description is stored as an empty string, so getDescription never returns null.
        String safeDescription = (description == null ? "" : description);

        entries.put(line, new LineEntry(owner, name, safeDescription, color, visible));

        List<Object> children;
        // An owner's first line creates its list and later lines are appended, so insertion order
        // becomes the initial display order.
        if (groups.containsKey(owner))
            children = groups.get(owner);
        else {
            children = new ArrayList<>();
            groups.put(owner, children);
        }

        children.add(line);

        // Fired only after both maps are updated: the line event first, then the group's contents
        // event.
        lineListeners.fireEvent(line, listener -> listener.lineAdded(line, owner));
        groupListeners.fireEvent(owner, listener -> listener.contentsChanged(owner));
    }

    /** Same as {@link #addLine(Object, Object, String, String, Color, Boolean)}, also keeping the file path of that line. */
    public void addLine(Object line, Object owner, String name, String description, Color color, Boolean visible, java.nio.file.Path newPath)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkNotNull(owner);
        Preconditions.checkArgument(!RegionParser.isBlank(name));
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(!containsLine(line));

        String safeDescription = (description == null ? "" : description);

        // The path is stored as given, null included; the other overload leaves it null.
        entries.put(line, new LineEntry(owner, name, safeDescription, color, visible, newPath));

        List<Object> children;
        if (groups.containsKey(owner))
            children = groups.get(owner);
        else {
            children = new ArrayList<>();
            groups.put(owner, children);
        }

        children.add(line);

        lineListeners.fireEvent(line, listener -> listener.lineAdded(line, owner));
        groupListeners.fireEvent(owner, listener -> listener.contentsChanged(owner));
    }

    public void removeLine(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        // The owner is read from the removed entry, because the line key alone does not say which
        // list to edit.
        LineEntry removed = entries.remove(line);
        Object owner = removed.owner;

        List<Object> children = groups.get(owner);
        children.remove(line);

        // Removing the last line also drops the owner, so hasGroup turns false and getLines on
        // that owner then throws. Example: for group [a], removeLine(a) leaves no group.
        if(children.isEmpty())
            groups.remove(owner);

        // contentsChanged still fires for the owner even when its group was just dropped.
        lineListeners.fireEvent(line, listener -> listener.lineRemoved(line, owner));
        groupListeners.fireEvent(owner, listener -> listener.contentsChanged(owner));
    }

    public Object getGroup(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        return entries.get(line).owner;
    }

    public boolean hasGroup(Object owner)
    {
        return groups.containsKey(owner);
    }

    public List<Object> getLines( Object owner )
    {
        Preconditions.checkNotNull(owner);
        Preconditions.checkArgument(groups.containsKey(owner));

        // Returns a copy, so callers can reorder it and hand it to setLinesOrder without touching
        // the stored list.
        return new ArrayList<>(groups.get(owner));
    }

    public void setLinesOrder(Object owner, List<Object> lines)
    {
        Preconditions.checkNotNull(owner);
        Preconditions.checkArgument(groups.containsKey(owner));
        // The new list must have the group's current size, contain only keys known to the model
        // and hold no null.
        Preconditions.checkArgument(groups.get(owner).size() == lines.size());
        Preconditions.checkArgument(entries.keySet().containsAll(lines));
        Preconditions.checkArgument(!lines.contains(null));

        // The list is stored and reported only when the order differs. For group [a, b], passing
        // [b, a] stores a copy and fires contentsChanged, while passing [a, b] changes nothing and
        // fires nothing.
        if (!groups.get(owner).equals(lines)) {
            groups.put(owner, new ArrayList<>(lines));
            groupListeners.fireEvent(owner, listener -> listener.contentsChanged(owner));
        }
    }

    public String getName(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        return entries.get(line).name;
    }

    public void setName( Object line, String name )
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(!RegionParser.isBlank(name));
        Preconditions.checkArgument(containsLine(line));

        LineEntry entry = entries.get(line);

        // Setting the same name again fires nothing; setDescription and setColor skip unchanged
        // values in the same way.
        if (!name.equals(entry.name)) {
            entry.name = name;
            lineListeners.fireEvent(line, listener -> listener.nameChanged(line, entry.owner, name));
        }
    }

    public java.nio.file.Path getPath(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        return entries.get(line).path;
    }

    public void setPath(Object line, java.nio.file.Path newPath)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        LineEntry entry = entries.get(line);

        // Unlike the other setters, this one stores and fires even when the path is unchanged or
        // null, and LineLegendWidget reopens the file on every pathChanged.
        entry.path = newPath;
        lineListeners.fireEvent(line, listener -> listener.pathChanged(line, entry.owner, newPath));
    }

    public String getDescription(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        return entries.get(line).description;
    }

    public void setDescription( Object line, String description )
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        String safeDescription = (description == null ? "" : description);
        LineEntry entry = entries.get(line);

        if (!safeDescription.equals(entry.description)) {
            entry.description = safeDescription;
            lineListeners.fireEvent(line, listener -> listener.descriptionChanged(line, entry.owner, safeDescription));
        }
    }

    public Color getColor(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        return entries.get(line).color;
    }

    public void setColor( Object line, Color color )
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkNotNull(color);
        Preconditions.checkArgument(containsLine(line));

        LineEntry entry = entries.get(line);

        if (!color.equals(entry.color)) {
            entry.color = color;
            lineListeners.fireEvent(line, listener -> listener.colorChanged(line, entry.owner, color));
        }
    }

    public boolean isVisibilityFixed(Object line)
    {
        // A null visibility marks a line whose visibility cannot be changed.
        return entries.get(line).visible == null;
    }

    public boolean isVisible(Object line)
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        Boolean visible = entries.get(line).visible;
        // A line with fixed visibility always counts as visible.
        return ((visible==null)||visible );
    }

    public void setVisible( Object line, boolean visible )
    {
        Preconditions.checkNotNull(line);
        Preconditions.checkArgument(containsLine(line));

        LineEntry entry = entries.get(line);

        // The fixed-visibility check comes before the comparison, so even a call that would change
        // nothing throws for such a line.
        if (entry.visible == null)
            throw new UnsupportedOperationException("cannot change the visibility of this line!");

        if (!FileUtils.equal(Boolean.valueOf(visible), entry.visible)) {
            entry.visible = visible;
            lineListeners.fireEvent(line, listener -> listener.visibilityChanged(line, entry.owner, visible));
        }
    }

    public final PaletteCycler getColorCycler()
    {
        return colorCycler;
    }

    public void addLineListener(Object line, LineListener listener)
    {
        // Registers the listener under the line's key, the same key every line event for that line
        // is fired with.
        lineListeners.addListenerFor(false, listener, line);
    }

    public void addListener(LineListener listener)
    {
        lineListeners.addListener(listener);
    }

    public void addContentsListener( Object owner, ContentsListener listener )
    {
        groupListeners.addListenerFor(false, listener, owner);
    }

    public void addContentsListener( ContentsListener listener )
    {
        groupListeners.addListener(listener);
    }

    /** Removes the listener from the lines it listens to. */
    public void removeLineListener(LineListener listener)
    {
        lineListeners.removeListener(listener);
    }

    /** Removes the listener from the groups it listens to. */
    public void removeContentsListener(ContentsListener listener)
    {
        groupListeners.removeListener(listener);
    }

    Iterable<Object> getLineKeys()
    {
        // Read-only view of the current line keys, used by PaletteCycler to scan the colours in
        // use.
        return Collections.unmodifiableSet(entries.keySet());
    }

    /**
     * Mutable attributes of one line. Only owner is final, so moving a line to another group means
     * removing it and adding it again.
     */
    private static class LineEntry
    {
        private final Object owner;
        private String name;
        private String description;
        private Color color;
        private Boolean visible;
        private java.nio.file.Path path;

        private LineEntry(Object owner, String name, String description, Color color, Boolean visible)
        {
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.color = color;
            this.visible = visible;
            this.path = null;
        }

        private LineEntry(Object owner, String name, String description, Color color, Boolean visible, java.nio.file.Path newPath)
        {
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.color = color;
            this.visible = visible;
            this.path = newPath;
        }
    }


}
