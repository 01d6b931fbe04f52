/*
 * Shows one right-aligned button for each LegendItem in an observable list. Any change to the list
 * schedules a callback that rebuilds the children in list order. The callback reuses existing
 * buttons matched by item identity and then releases the buttons that dropped out. Every child is
 * expected to be an ActionButton.
 */
package bratenia.ccma.legend.ui;

import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.utils.threads.Callback;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;

final class LegendItemBox
  extends HBox
{
  private class ActionButton
    extends ActionButtonBase
  {
    private final LegendItem item;
    
    private ActionButton(LegendItem item)
    {
      super(item);
      Preconditions.checkNotNull(item);
      this.item = item;
      // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the button never shrinks below its
      // preferred width.
      setMinWidth(Double.NEGATIVE_INFINITY);
      getStyleClass().addAll("legend-action-button", "icon-button");
      final Effect hoverEffect = ImageLoader.hoverEffect();
      hoverProperty().addListener((v, o, n) -> {
        getGraphic().setEffect(n ? hoverEffect : null);
      });
    }
    
    private void releaseItem()
    {
      item.release(this);
    }
  }
  
  private final ObservableList<LegendItem> items = FXCollections.observableArrayList();
  
  LegendItemBox()
  {
    super(Spacing.scale(.25));
    
    setAlignment(Pos.CENTER_RIGHT);
    
    final Callback callback = new Callback() {
      @Override public void perform()
      {
        // Buttons are matched by item identity, so an item that is still listed keeps its button
        // instance.
        final List<ActionButton> newList = new ArrayList<ActionButton>();
        for (LegendItem item : items)
        {
          final ActionButton existingButton = findButton(item);
          newList.add(existingButton != null ? existingButton : new ActionButton(item));
        }
        // Computed before setAll replaces the children, so it holds exactly the buttons missing
        // from the new list.
        final Set<Node> toRemove = new HashSet<Node>(getChildren());
        toRemove.removeAll(newList);
        
        getChildren().setAll(newList);
        
        for (Node n : toRemove)
        {
          // The cast relies on every child being an ActionButton; releaseItem passes the button
          // back to its item.
          ActionButton b = (ActionButton) n;
          b.releaseItem();
        }
      }
    };
    
    items.addListener((Observable v) -> {
      callback.schedule();
    });
  }
  
  @Override protected double computePrefHeight(double width)
  {
    final double superResult = super.computePrefHeight(width);
    return (superResult == 0) ? Spacing.UNIT * 27 : superResult; // default height when the children report none
  }
  
  final ObservableList<LegendItem> getItems()
  {
    return items;
  }
  
  /**
   * Find button corresponding to a specified item or return null.
   */
  private ActionButton findButton(LegendItem item)
  {
    Preconditions.checkNotNull(item);
    ActionButton result = null;
    for (Node n : getChildren())
    {
      final ActionButton b;
      if (n instanceof ActionButton)
      {
        b = (ActionButton) n;
      }
      else
      {
        // Any non-ActionButton child breaks the invariant the rebuild depends on, so it fails
        // fast.
        throw new IllegalStateException();
      }
      
      if (b.item == item)
      {
        result = b;
        break;
      }
    }
    
    return result;
  }
}
