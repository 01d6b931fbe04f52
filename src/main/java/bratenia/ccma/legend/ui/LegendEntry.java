/*
 * Builds one legend row for a single line in a LineModel: a visibility checkbox, a color swatch,
 * name and description labels, and a box of action buttons. The constructor builds the layout,
 * registers a model listener for the subject and a checkbox action handler, and then fills the
 * labels. dispose undoes this by clearing the swatch and the action items and removing both
 * listeners. Model changes come in through the listener and refresh the labels, while user clicks
 * on the checkbox write visibility back to the model. Subjects in the overlay group also get a
 * collapsible details pane with a slider whose range pans on drag and zooms on scroll.
 */
package bratenia.ccma.legend.ui;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.legend.lines.LineListener;
import bratenia.ccma.legend.lines.LineListenerAdapter;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.overlay.OverlayController;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.ui.color.ColorPickerWrapper;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.utils.RegionParser;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class LegendEntry
  extends HBox
{
  /**
   * Holds the current swatch and keeps swatchPane's first child, the swatch's disable binding and
   * the tooltip in step with it. The constructor binds and installs but does not insert the swatch
   * into swatchPane; buildLayout does that. visibilityCheckBox is already set when this runs,
   * because field initializers complete before the LegendEntry constructor body creates this
   * property.
   */
  private class SwatchProperty
    extends SimpleObjectProperty<ColorPickerWrapper>
  {
    /**
     * One tooltip is shared by every swatch this property holds, so Tooltip.uninstall can remove
     * exactly the instance that was installed.
     */
    private final Tooltip tooltip = new InfoTooltip(BatchLabels.legendColorPickerToolTipText$);
    
    public SwatchProperty(ColorPickerWrapper swatch)
    {
      super(swatch);
      Preconditions.checkNotNull(swatch);
      swatch.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
      Tooltip.install(swatch, tooltip);
      updateSize();
    }
    
    /**
     * Adjust size of swatch.
     */
    private void updateSize()
    {
      get().setPrefSize(Spacing.scale(2.2), Spacing.scale(2.2));
    }
    
    public void setSwatch(ColorPickerWrapper swatch)
    {
      final ColorPickerWrapper old = get();
      if (swatch != old)
      {
        // Relies on buildLayout having placed the current swatch at index 0 of swatchPane.
        assert swatchPane.getChildren().get(0) == old;
        
        // A ColorSwatch registers listeners on the model and on its picker, so it is disposed
        // before being replaced.
        if (old instanceof ColorSwatch)
        {
          final ColorSwatch colorSwatch = (ColorSwatch) old;
          colorSwatch.dispose();
        }
        
        if (old != null)
        {
          old.disableProperty().unbind();
          Tooltip.uninstall(old, tooltip);
        }
        // Calls the superclass setter directly, because the overridden set below would loop back
        // into this method.
        super.set(swatch);
        
        // A null swatch, as passed by dispose, only detaches the old one; the old node stays in
        // swatchPane.
        if (swatch != null)
        {
          swatchPane.getChildren().set(0, swatch);
          swatch.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
          Tooltip.install(swatch, tooltip);
          updateSize();
        }
      }
    }
    
    /**
     * Sends plain set calls through setSwatch so that disposal, unbinding and tooltip handling
     * always run.
     */
    @Override public void set(ColorPickerWrapper swatch)
    {
      setSwatch(swatch);
    }
    
  }
  
  private final Object           subject;
  private final LineModel        model;
  private final CheckBox         visibilityCheckBox = new CheckBox();
  /**
   * Fades the checkbox and action box together; at 0 they are also hidden, because their
   * visibility is bound to opacity being above 0.
   */
  private final DoubleProperty   opacity            = new SimpleDoubleProperty(1.0);
  private final ObjectProperty<ColorPickerWrapper> colorProperty;
  private final Label            nameLabel          = new Label();
  private final Label            descriptionLabel   = new Label();
  private final StackPane        swatchPane         = new StackPane();
  private final LegendItemBox    actions            = new LegendItemBox();
  /**
   * The range is reshaped at runtime by the drag and scroll handlers and by centerSliderRange.
   */
  private Slider                 slider             = new Slider(Double.MIN_VALUE, Double.MAX_VALUE, 0);
  private ImageView              overlayIcon        =
                                                        new ImageView("/graphics/icons/common/legend/16x16/stack.overlays.png");
  /**
   * Created only for subjects in the overlay group and stays null otherwise, so setDetailsVisible
   * and toggleDetails need an overlay subject.
   */
  private HBox                   detailsPane;
  /**
   * Unboxed in buildLayout for overlay subjects, so it must be non-null there.
   */
  private Boolean                showOverlayIcon;
  
  private LineListener           modelListener;
  private ActionHandler          actionHandler;
  
  /**
   * Slider animation sleep time
   */
  private final long             sleepMillis        = 25L;
  /**
   * Construct an entry for the given subject in the given model.
   * 
   * @param subject
   * @param model
   * @param showOverlayIcon
   */
  public LegendEntry(Object subject, LineModel model, Boolean showOverlayIcon)
  {
    super(Spacing.scale(.5));
    
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(model);
    this.subject = subject;
    this.model = model;
    // Must exist before buildLayout, which inserts the swatch into swatchPane.
    this.colorProperty = new SwatchProperty(new ColorSwatch(subject, model));
    setAlignment(Pos.CENTER_LEFT);
    this.showOverlayIcon = showOverlayIcon;
    buildLayout();
    bindModel();
    // refreshLabels calls setSelected, which fires no ActionEvent, so the initial sync does not
    // write visibility back to the model.
    refreshLabels();
  }
  
  public void dispose()
  {
    // Goes through SwatchProperty.setSwatch, which disposes the ColorSwatch and its model
    // listener.
    colorProperty.set(null);
    // Clearing the items makes LegendItemBox rebuild with no buttons and release each removed
    // button's item.
    actions.getItems().clear();
    unbindModel();
  }
  
  public final ObservableList<LegendItem> getItems()
  {
    return actions.getItems();
  }
  
  public final ObjectProperty<ColorPickerWrapper> colorPropertyValue()
  {
    return colorProperty;
  }
  
  public final Object getSubject()
  {
    return subject;
  }
  
  final DoubleProperty contentOpacityProperty()
  {
    return opacity;
  }
  
  /**
   * Perform any one-time initializations of UI elements.
   */
  private void buildLayout()
  {
    visibilityCheckBox.setGraphicTextGap(0);
    visibilityCheckBox.setTooltip(new InfoTooltip(BatchLabels.legendVisibilityCheckboxToolTipText$));
    descriptionLabel.setStyle("-fx-font-size: 0.8em;");
    
    nameLabel.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
    // A raw EventHandler is used, so handle casts the event; setOnMouseClicked delivers only
    // MouseEvents.
    nameLabel.setOnMouseClicked(new EventHandler() {
      
      public void clicked(MouseEvent event)
      {
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY)
        {
          if (model.getPath(subject) != null)
          {
            Log.info("double-clicked on overlay " + model.getName(subject) + " associated file: "
                + model.getPath(subject).toString());
            // Passes the unchanged path back to model.setPath on a primary double click; any
            // reaction is left to the model and its listeners.
            model.setPath(subject, model.getPath(subject));
          }
        }
      }
      
      @Override public void handle(Event event)
      {
        clicked((MouseEvent) event);
        
      }
    });
    
    descriptionLabel.setOnMouseClicked(new EventHandler() {
      
      public void clicked(MouseEvent event)
      {
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY)
        {
          if (model.getPath(subject) != null)
          {
            Log.info("double-clicked on overlay " + model.getName(subject) + " associated file: "
                + model.getPath(subject).toString());
            model.setPath(subject, model.getPath(subject));
          }
        }
      }
      
      @Override public void handle(Event event)
      {
        clicked((MouseEvent) event);
        
      }
    });
    
    descriptionLabel.disableProperty().bind(Bindings.not(visibilityCheckBox.selectedProperty()));
    actions.opacityProperty().bind(opacity);
    // Managed is bound to the entry's own visibility, not to the box's, so the action box keeps
    // its layout space even while faded out.
    actions.visibleProperty().bind(Bindings.lessThan(0, actions.opacityProperty()));
    actions.managedProperty().bind(visibleProperty());
    
    // lines with fixed visibility get no visibility checkbox
    if (model.isVisibilityFixed(subject))
    {
      // The checkbox is hidden but still takes layout space; its opacity and the overlay icon's
      // visibility stay unbound.
      visibilityCheckBox.setVisible(false);
    }
    else
    {
      visibilityCheckBox.opacityProperty().bind(opacity);
      visibilityCheckBox.visibleProperty().bind(Bindings.lessThan(0, visibilityCheckBox.opacityProperty()));
      overlayIcon.visibleProperty().bind(Bindings.lessThan(0, visibilityCheckBox.opacityProperty()));
    }
    
    // The swatch must be child 0, as SwatchProperty.setSwatch asserts and replaces by index.
    swatchPane.getChildren().add(colorProperty.get());
    
    overlayIcon.setOnMouseClicked(e -> toggleDetails());
    
    // When the value is dragged onto an end of the range, both bounds shift by one major tick so
    // the range pans. For example, with a range of 0 to 100, a tick of 25 and a value of 100, the
    // range becomes 25 to 125 and the value stays at 100. A value of exactly 0 is never shifted.
    slider.setOnMouseDragged(new EventHandler() {
      public void dragged(MouseEvent event)
      {
        if (event.getButton() == MouseButton.PRIMARY)
        {
          final double currentVal = slider.getValue();
          if (currentVal != 0)
          {
            final double sliderIncrement = slider.getMajorTickUnit();
            final double sliderMin = slider.getMin();
            final double sliderMax = slider.getMax();
            final double sliderRange = sliderMax - sliderMin;
            
            if (currentVal == slider.getMax())
            {
              try
              {
                TimeUnit.MILLISECONDS.sleep(sleepMillis);
                slider.setMin(sliderMin + sliderIncrement);
                slider.setMax(sliderMax + sliderIncrement);
                slider.setValue(currentVal);
              }
              catch (InterruptedException ex)
              {
                Log.info(ex.toString());
              }
            }
            else if (currentVal == slider.getMin())
            {
              try
              {
                TimeUnit.MILLISECONDS.sleep(sleepMillis);
                // Only a negative value at the minimum reaches this branch, because 0 was excluded
                // above; it resets to the range 0 to span with the value at 0. Otherwise, with a
                // range of 25 to 125 and a value of 25, the range becomes 0 to 100.
                if (currentVal <= 0)
                {
                  slider.setMin(0);
                  slider.setMax(sliderRange);
                  slider.setValue(0);
                }
                else
                {
                  slider.setMin(sliderMin - sliderIncrement);
                  slider.setMax(sliderMax - sliderIncrement);
                  slider.setValue(currentVal);
                }
              }
              catch (InterruptedException ex)
              {
                Log.info(ex.toString());
              }
            }
          }
        }
      }
      
      @Override public void handle(Event event)
      {
        dragged((MouseEvent) event);
      }
    });
    
    slider.setOnScroll(new EventHandler() {
      
      public void scrolled(ScrollEvent event)
      {
        // Scrolling up widens the span by 1.2 and scrolling down narrows it by 1/1.2, around the
        // current value, with the minimum clamped at 0. For example, with a range of 0 to 100 and
        // a value of 50, scrolling up gives 0 to 120. Scrolling down gives about 8.33 to 91.67.
        double delta = 1.2;
        final double deltaY = event.getDeltaY();
        if (deltaY < 0)
        {
          delta = 1 / delta;
        }
        
        final double val = slider.getValue();
        
        final double r = 0.5 * (slider.getMax() - slider.getMin());
        final double nmin = Math.max(0, val - delta * r);
        final double span = r * 2;
        
        slider.setMin(nmin);
        slider.setMax(slider.getMin() + span * delta);
        configureTicks(slider);
      }
      
      @Override public void handle(Event event)
      {
        scrolled((ScrollEvent) event);
      }
    });
    
    HBox.setHgrow(actions, Priority.ALWAYS); // ensure that action buttons get first dibs
    actions.setMaxWidth(Double.MAX_VALUE); // ...and extra space
    
    // Reference comparison with the overlay key decides whether the row gets the overlay icon and
    // details pane.
    if (model.getGroup(subject) == OverlayController.OVERLAY_KEY)
    {
      final HBox nameAndActions;
      if (showOverlayIcon)
        nameAndActions = new HBox(Spacing.scale(0.3), new Node[] {
            visibilityCheckBox,
            swatchPane,
            new VBox(Spacing.scale(.1667), new Node[] {
                nameLabel,
                descriptionLabel }),
            overlayIcon,
            actions });
      else
        nameAndActions = new HBox(Spacing.scale(0.3), new Node[] {
            visibilityCheckBox,
            swatchPane,
            new VBox(Spacing.scale(.1667), new Node[] {
                nameLabel,
                descriptionLabel }),
            actions });
      
      // Starts collapsed with a maximum height of 0 and hidden; setDetailsVisible raises the
      // maximum height to 100.
      detailsPane = new HBox(new Node[] { slider });
      detailsPane.setMinHeight(0);
      detailsPane.setMaxHeight(0);
      detailsPane.setVisible(false);
      
      final VBox verticalLayout = new VBox(new Node[] { nameAndActions, detailsPane });

            getChildren().addAll(verticalLayout);
      nameAndActions.setAlignment(Pos.CENTER);
    }
    else
    {
      // Non-overlay rows add no overlay icon and no details pane.
      getChildren().addAll(visibilityCheckBox,
              swatchPane,
              new VBox(Spacing.scale(.1667), new Node[] {
                  nameLabel,
                  descriptionLabel }),
              actions);
    }
  }
  
  private void bindModel()
  {
    // Registered for this subject only. Every name, description, visibility or path change
    // rewrites both labels and the checkbox.
    modelListener = new LineListenerAdapter() {
      @Override public void nameChanged(Object line, Object group, String name)
      {
        refreshLabels();
      }
      
      @Override public void descriptionChanged(Object line, Object group, String description)
      {
        refreshLabels();
      }
      
      @Override public void visibilityChanged(Object line, Object group, boolean visible)
      {
        refreshLabels();
      }
      
      @Override
      public void pathChanged(Object line, Object group, Path path)
      {
        refreshLabels();
      }
    };
    model.addLineListener(subject, modelListener);
    
    // Fires only on user action, not on setSelected from refreshLabels, so model updates do not
    // echo back.
    actionHandler = event -> {
      model.setVisible(subject, visibilityCheckBox.isSelected());
    };
    visibilityCheckBox.addEventHandler(ActionEvent.ACTION, actionHandler);
  }
  
  private void unbindModel()
  {
    model.removeLineListener(modelListener);
    visibilityCheckBox.removeEventHandler(ActionEvent.ACTION, actionHandler);
  }
  
  /**
   * Populate labels with current values of the model properties.
   */
  private void refreshLabels()
  {
    nameLabel.setText(model.getName(subject));
    final String description = model.getDescription(subject);
    // A null or empty description clears the label; otherwise the description is formatted through
    // the label template.
    if (RegionParser.isNullOrEmpty(description))
    {
      descriptionLabel.setText("");
    }
    else
    {
      descriptionLabel.setText(BatchLabels.printf(BatchLabels.legendEntryDescriptionText$, description));
    }
    visibilityCheckBox.setSelected(model.isVisible(subject));
  }
  
  /**
   * Sets the range from max(0, 0) to twice the value, so the value sits in the middle. For
   * example, a value of 30 gives a range of 0 to 60. A value of 0 collapses the range to 0 to 0.
   */
  public static void centerSliderRange(Slider slider)
  {
    final double val = slider.getValue();
    final double centerScale = 1.0;
    final double r = centerScale * val;
    final double nmin = Math.max(0, val - r);
    final double nmax = val + r;
    
    slider.setMin(nmin);
    slider.setMax(nmax);
    configureTicks(slider);
  }
  
  /**
   * The major tick is a quarter of the span and the block increment 1% of it. For example, a range
   * of 0 to 60 gives a major tick of 15 and a block increment of 0.6.
   */
  public static void configureTicks(Slider slider)
  {
    final double min = slider.getMin();
    final double max = slider.getMax();
    slider.setShowTickLabels(true);
    slider.setShowTickMarks(true);
    slider.setMajorTickUnit((max - min) * 0.25);
    slider.setMinorTickCount(5);
    slider.setBlockIncrement((max - min) * 0.01);
  }
  
  public void setDetailsVisible(boolean visible)
  {
    if (visible)
    {
      detailsPane.setMaxHeight(100);
    }
    else
    {
      detailsPane.setMaxHeight(0);
    }
    detailsPane.setVisible(visible);
  }
  
  /**
   * Does nothing when the subject has no path, so the details pane only opens for lines with an
   * associated file.
   */
  public void toggleDetails()
  {
    if (model.getPath(subject) != null)
    {
      setDetailsVisible(!detailsPane.isVisible());
    }
  }
  
  public Label getNameLabel()
  {
    return nameLabel;
  }
  
  public HBox getDetailsPane()
  {
    return detailsPane;
  }
  
  public Slider getSlider()
  {
    return slider;
  }
  
}
