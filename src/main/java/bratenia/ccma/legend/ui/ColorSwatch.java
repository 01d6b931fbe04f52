package bratenia.ccma.legend.ui;

import bratenia.ccma.legend.lines.LineListener;
import bratenia.ccma.legend.lines.LineListenerAdapter;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.common.ui.color.ColorPickerWrapper;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

/**
 * <p>Extends the generic ColorPickerWrapper by binding a color property to a Legend model for a specific subject which
 * identifies the pertinent model entry (and which may be presented by other UI elements).<p>
 */
public class ColorSwatch
  extends ColorPickerWrapper
{
  private final Object subject;
  
  private final LineModel model;
  
  private LineListener   modelListener;
  
  private ChangeListener<Color> colorListener;
  
  /**
   * Construct a ColorSwatch that binds the current color of the given subject in the given model.
   */
  public ColorSwatch(Object subject, LineModel model)
  {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(model);
    this.subject = subject;
    this.model = model;
    // The listeners are attached before the initial color is set. That set therefore passes
    // through colorListener and writes the model's own color back to the model.
    attachListener();
    
    // bind the palette to match the color group
    final Color initialColor = model.getColor(subject);
    {
      getPicker().colorProperty().set(initialColor);
    }
    refreshColors();
  }
  
  /**
   * Clean up when no longer needed.
   */
  public void dispose()
  {
    detachListener();
  }
  
  /**
   * Attach listener that modifies model when color changes, and adds custom colors if they become used by lines in the
   * group.
   */
  private void attachListener()
  {
    modelListener = new LineListenerAdapter() {
      @Override public void colorChanged(Object line, Object group, Color color)
      {
        // Setting the picker fires colorListener, which writes the same color back with
        // model.setColor. A ChangeListener fires only on a real change, so this echo stops once
        // the picker holds the color.
        if (subject.equals(line))
        {
          getPicker().colorProperty().set(color);
        }
        // Groups are compared by identity, not equals.
        if (model.getGroup(subject) == group)
        {
          refreshColors();
        }
      }
      
      @Override public void lineAdded(Object line, Object group)
      {
        if (model.getGroup(subject) == group)
        {
          refreshColors();
        }
      }
      
      @Override public void lineRemoved(Object line, Object group)
      {
        // refresh only while the subject itself is still in the model
        if (!line.equals(subject))
        {
          // getGroup is not called for a subject that has already left the model.
          if (model.containsLine(subject))
          {
            if (model.getGroup(subject) == group)
            {
              refreshColors();
            }
          }
        }
      }
    };
    // Registered with null rather than the subject, because the handlers also react to other lines
    // in the group. They filter by subject and group themselves.
    model.addLineListener(null, modelListener);
    
    colorListener = (v, o, n) -> model.setColor(subject, n);
    getPicker().colorProperty().addListener(colorListener);
  }
  
  private void detachListener()
  {
    model.removeLineListener(modelListener);
    getPicker().colorProperty().removeListener(colorListener);
  }
  
  /**
   * Synchronize palette with modelled line colors in the model.
   */
  private void refreshColors()
  {
    // The set holds one entry per distinct color, so the palette has no duplicates. Its order is
    // unspecified, and an empty group leaves the palette empty.
    final Set<Color> colors = new HashSet<Color>();
    {
      final Object group = model.getGroup(subject);
      final List<?> lines = model.getLines(group);
      for (Object line : lines)
      {
        colors.add(model.getColor(line));
      }
    }
    
    {
      getPicker().getCustomColors().clear();
      getPicker().getCustomColors().addAll(colors);
    }
  }
}
