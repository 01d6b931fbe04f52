/*
 * Legend entry that mirrors one line of the widget's LineModel. A selected-line property picks the
 * line, and a selection listener moves a single LineListener onto it. Add, remove, colour and
 * visibility events then call refresh, which copies the model's colour into the colour property
 * and sets the hidden-line style. A path change instead reopens the new file in the widget's
 * current module. The constructor installs the listeners, and dispose must be called to detach
 * them from the model.
 */
package bratenia.ccma.legend.lines;

import bratenia.ccma.application.document.options.OpenOptions;
import bratenia.ccma.application.document.options.ProfilerOpenOptions;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.ui.controls.fx.properties.BasicObjectProperty;
import bratenia.ccma.ui.controls.legend.LegendItem;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

public abstract class LineLegendWidget extends LegendItem
{
    public static final Color BLACK_COLOR = Color.BLACK;
    public static final Color WHITE_COLOR = Color.WHITE;

    /**
     * Owning widget; it supplies the LineModel through its context and runs the reopen actions.
     */
    private final LegendWidgetBase widget;
    private ObjectProperty selectedLineProperty = null;
    private ObjectProperty colorProperty = null;
    private LineListener lineListener = null;
    private ChangeListener<Object> selectionListener = null;

    public LineLegendWidget(LegendWidgetBase widget, boolean topRight)
    {
        super(topRight);

        Preconditions.checkArgument(widget != null);

        this.widget = widget;

        // Must come after the assignment above, because the listeners read widget whenever they
        // fire.
        installListeners();
    }

    @Override
    public void dispose()
    {
        // Detaches from the model before the superclass disposes the item.
        removeListeners();
        super.dispose();
    }

    private void installListeners()
    {
        // One listener object is reused for whichever line is selected, so removing it by identity
        // later drops every registration it holds.
        lineListener = new LineListenerAdapter() {

            @Override
            public void visibilityChanged(Object line, Object owner, boolean newVisibility) {
                refresh();
            }

            @Override
            public void lineRemoved(Object line, Object owner) {
                refresh();
            }

            @Override
            public void lineAdded(Object line, Object owner) {
                refresh();
            }

            @Override
            public void colorChanged(Object line, Object owner, Color newColor) {
                refresh();
            }

            @Override
            public void pathChanged(Object line, Object owner, Path newPath) {
                Log.log("in LinesWidget.java, line 96 pathChanged ");
                Log.log("module is " + widget.getModule().getName());
                // reopen the new file in the current module, keeping the view state
                switch (widget.getModule()) {
                    case PROFILER:
                        widget.execute(new bratenia.ccma.profiler.view.actions.file.OpenFileAction((BatchContext) widget, new ProfilerOpenOptions(ImmutableMap.of("opened.file", newPath, "preserve.zoom", true, "preserve.comp.selection", true, "preserve.compset", true, "preserve.overlays", true))));
                        break;
                    case PROCESSOR:
                        widget.execute(new bratenia.ccma.processor.view.actions.file.OpenFileAction((ProcessorContext) widget, new OpenOptions(ImmutableMap.of("opened.file", newPath, "preserve.zoom", true, "preserve.overlays", true))));
                        break;
                    default:
                }
            }
        };

        // Calling getSelectedLine creates the property here, before the listener is attached, and
        // the property must still be empty.
        assert getSelectedLine() == null;
        // When there is an old value, the listener is removed from the model entirely; when there
        // is a new value, it is registered again for that line only; then the entry is redrawn.
        // Selecting one line and then another leaves a single registration, on the second line.
        selectionListener = (observable, oldValue, newValue) -> {
            LineModel lines = widget.getContext().getLineModel();

            if (oldValue != null)
                lines.removeLineListener(lineListener);

            if (newValue != null)
                lines.addLineListener(newValue, lineListener);

            refresh();
        };

        selectedLineProperty().addListener(selectionListener);
    }

    private void removeListeners()
    {
        // Setting null first lets the selection listener still fire and take the line listener out
        // of the model. Removing the selection listener first would leave the model holding the
        // line listener.
        setSelectedLine(null);
        selectedLineProperty().removeListener(selectionListener);
    }

    private void refresh()
    {
        LineModel lines = widget.getContext().getLineModel();
        Object selectedLine = getSelectedLine();

        // A selected line that has since been removed from the model counts as no selection, so
        // the entry falls back to black with the style off.
        boolean doSelect = selectedLine != null &&
                lines.containsLine(selectedLine);

        String styleClass = "deselected-in-legend";

        if (doSelect) {
            setColor(lines.getColor(selectedLine));
            // Passes true only while the line is hidden. A line with fixed visibility always reads
            // as visible, so it never gets the class.
            toggleStyleClass(!lines.isVisible(selectedLine), styleClass);
        } else {
            setColor(BLACK_COLOR);
            toggleStyleClass(false, styleClass);
        }
    }

    /**
     * Created on first use; getSelectedLine, setSelectedLine and the listeners all go through this
     * accessor.
     */
    public final ObjectProperty selectedLineProperty()
    {
        if (selectedLineProperty == null)
            selectedLineProperty = new BasicObjectProperty();

        return selectedLineProperty;
    }

    public final Object getSelectedLine()
    {
        return selectedLineProperty().get();
    }

    public final void setSelectedLine(Object newSelectedLine)
    {
        selectedLineProperty().set(newSelectedLine);
    }

    public final ObjectProperty colorProperty()
    {
        // Lazily built property whose set maps null to BLACK_COLOR. The initializer block runs
        // that same path, so a fresh property already holds black and getColor starts out
        // non-null.
        if (colorProperty == null)
            colorProperty = new BasicObjectProperty() {
                {setColorOrDefault(null);}

                public void setColorOrDefault(Color newColor)
                {
                    // Calls super.set so that the set override below is not re-entered.
                    super.set(newColor == null
                            ? BLACK_COLOR
                            : newColor);
                }

                @Override
                public void set(Object newValue)
                {
                    // A value that is not a Color fails this cast with a ClassCastException.
                    setColorOrDefault((Color) newValue);
                }
            };

        return colorProperty;
    }

    public final void setColor(Color color)
    {
        colorProperty().set(color);
    }

    public final Color getColor()
    {
        return (Color) colorProperty().get();
    }
}
