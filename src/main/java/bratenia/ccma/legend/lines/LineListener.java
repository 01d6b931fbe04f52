package bratenia.ccma.legend.lines;

import java.nio.file.Path;

import javafx.scene.paint.Color;

/**
 * Interface enabling to handle all legend lines events, basically lines additions, removals and attributes modifications all comes with the associated legend's group on which the line belongs.
 */
public interface LineListener
{
    void lineAdded         (Object line, Object owner);
    void lineRemoved       (Object line, Object owner);
    void nameChanged       (Object line, Object owner, String newName);
    /**
     * newPath may be null. LineModel.setPath fires this even when the path is unchanged.
     */
    void pathChanged       (Object line, Object owner, java.nio.file.Path newPath);
    void descriptionChanged(Object line, Object owner, String newDescription);
    void colorChanged      (Object line, Object owner, Color newColor);
    void visibilityChanged (Object line, Object owner, boolean newVisibility);
}
