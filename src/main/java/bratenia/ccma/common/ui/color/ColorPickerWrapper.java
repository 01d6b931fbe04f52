package bratenia.ccma.common.ui.color;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * A colour picker whose custom palette offers the colours in use elsewhere.
 */
public class ColorPickerWrapper extends StackPane
{
    /** The picker: {@link #getUsedColors()} and the custom colours are one palette. */
    public static final class Picker extends ColorPicker
    {
        private final ObservableSet<Color> usedColors = FXCollections.observableSet();

        Picker()
        {
            usedColors.addListener((SetChangeListener<Color>) c -> getCustomColors().setAll(usedColors));
        }

        public ObservableSet<Color> getUsedColors()
        {
            return usedColors;
        }

        public Color getColor()
        {
            return getValue();
        }

        public void setColor(Color color)
        {
            setValue(color);
        }

        /** The colour picked, as {@link #valueProperty()}. */
        public ObjectProperty<Color> colorProperty()
        {
            return valueProperty();
        }
    }

    private final Picker picker = new Picker();

    public ColorPickerWrapper()
    {
        getChildren().add(picker);
    }

    public Picker getPicker()
    {
        return picker;
    }
}
