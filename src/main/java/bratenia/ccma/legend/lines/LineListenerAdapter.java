/*
 * Implements every LineListener callback with an empty body, so a listener overrides only the
 * events it reacts to.
 */
package bratenia.ccma.legend.lines;

import java.nio.file.Path;

import javafx.scene.paint.Color;

public abstract class LineListenerAdapter implements LineListener
{
    @Override public void lineAdded(Object line, Object owner) { }
    @Override public void lineRemoved(Object line, Object owner) { }
    @Override public void nameChanged(Object line, Object owner, String newName){ }
    @Override public void descriptionChanged(Object line, Object owner, String newDescription) { }
    @Override public void colorChanged(Object line, Object owner, Color newColor) { }
    @Override public void visibilityChanged(Object line, Object owner, boolean newVisibility) { }
    /**
     * Left empty like the others, so a path change is ignored unless a subclass overrides it.
     */
    @Override public void pathChanged(Object line, Object owner, Path newPath) { }
}
