package bratenia.ccma.common.ui.controls.fields;

import bratenia.ccma.common.ui.controls.fields.validation.RangeValidator;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.utils.range.Range;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

/**
 * A range of a {@link NumericRange} typed as its two bounds; up and down arrows step a bound. The range must not be
 * empty or reversed; an optional field may also be left blank.
 */
public class RangeSlider extends HBox
{
    private final NumericRange limits;
    private final NumberField from;
    private final NumberField to;
    private final ReadOnlyObjectWrapper<Range> range = new ReadOnlyObjectWrapper<>();
    private final ObservableValue<String> rangeText;
    private EventHandler<ActionEvent> onAction;

    public RangeSlider(NumericRange limits, double step)
    {
        super(Spacing.scale(0.5));
        this.limits = limits;
        from = new NumberField(limits);
        to = new NumberField(limits);
        // The "to" field always follows the "from" field's optional flag. Set it through
        // optionalProperty, because the bound property cannot be set on its own.
        to.optionalProperty().bind(from.optionalProperty());
        setAlignment(Pos.BASELINE_LEFT);
        getChildren().addAll(from, new Label("to"), to);
        for (NumberField f : new NumberField[] { from, to }) {
            // This runs on every keystroke in either bound, so the range is null while a bound is
            // half typed.
            f.textProperty().addListener(o -> range.set(compute()));
            f.setOnAction(e -> fire());
            f.setOnKeyPressed(e -> {
                Number v = f.getValue();
                // Only a bound that already holds a valid number is stepped. Other keys pass
                // through.
                if (v != null && (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN)) {
                    double next = v.doubleValue() + (e.getCode() == KeyCode.UP ? step : -step);
                    // The result is clamped to the limits. For example, with limits 0..10 and a
                    // step of 0.5, UP on 10 stays at 10.
                    f.setValue(Math.max(limits.getMin().doubleValue(), Math.min(limits.getMax().doubleValue(), next)));
                    // setValue has already changed the text, so the listener has recomputed the
                    // range before the handler sees it.
                    fire();
                    // The key does nothing more once it has stepped the bound.
                    e.consume();
                }
            });
        }
        // after the range's listeners, so that those of the text see the range of the last key
        rangeText = javafx.beans.binding.Bindings.concat(from.textProperty(), " .. ", to.textProperty());
    }

    private void fire()
    {
        if (onAction != null)
            onAction.handle(new ActionEvent(this, this));
    }

    /** The range typed, or null when it is blank, invalid, empty or reversed. */
    private Range compute()
    {
        Number a = from.getValue(), b = to.getValue();
        // The >= makes equal bounds, an empty range, null just like reversed ones.
        if (a == null || b == null || a.doubleValue() >= b.doubleValue())
            return null;
        return new Range(a.doubleValue(), b.doubleValue());
    }

    public boolean hasRange()
    {
        return range.get() != null;
    }

    /** The range, or null. */
    public Range getValue()
    {
        return range.get();
    }

    /** Shows the range; null empties the fields. */
    public void setValue(Range value)
    {
        // The bounds are set one at a time, so range listeners may see an in-between value. For
        // example, going from 5..10 to 20..30 passes through 20..10, which is null.
        from.setValue(value == null ? null : value.getLower());
        to.setValue(value == null ? null : value.getUpper());
    }

    public ReadOnlyObjectProperty<Range> rangeProperty()
    {
        return range.getReadOnlyProperty();
    }

    /** The text of both bounds, which changes with every keystroke. */
    public ObservableValue<String> rangeTextProperty()
    {
        return rangeText;
    }

    public BooleanProperty optionalProperty()
    {
        return from.optionalProperty();
    }

    public void setRangeStyle(RangeStyle style)
    {
        // Only the display order changes; "from" stays the lower bound. Child 1 is the "to" label,
        // which stays in the middle.
        getChildren().setAll(style == RangeStyle.REVERSED ? to : from, getChildren().get(1), style == RangeStyle.REVERSED ? from : to);
    }

    public void setOnAction(EventHandler<ActionEvent> handler)
    {
        this.onAction = handler;
    }

    public boolean isValid()
    {
        // A blank optional slider is valid. One blank bound with the other filled is not.
        return hasRange() || optionalProperty().get() && from.getText().isBlank() && to.getText().isBlank();
    }

    public RangeValidator getValidation()
    {
        return this::isValid;
    }

    /** @param verbose whether to add the limits' detail */
    public String getErrorMessage(boolean verbose)
    {
        String message = "Enter a range from " + limits.format(limits.getMin()) + " to " + limits.format(limits.getMax())
            + ", its lower bound first";
        return verbose ? message + " (not \"" + from.getText() + " .. " + to.getText() + "\")" : message;
    }
}
