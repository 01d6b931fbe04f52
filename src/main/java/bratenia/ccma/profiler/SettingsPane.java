package bratenia.ccma.profiler;

import bratenia.ccma.common.ui.color.ColorPickerWrapper;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;

/**
 * A pane of preferences: it loads them, reports its changes and validity to its context, and saves them.
 */
abstract class SettingsPane extends StackPane
{
    /** A colour field of a settings pane. */
    static class ColorPickerField extends ColorPickerWrapper
    {
    }

    /** A choice of a count from 1 to 10. */
    static class CountComboBox extends ComboBox<Integer>
    {
        CountComboBox()
        {
            for (int i = 1; i <= 10; i++)
                getItems().add(i);
        }
    }

    private final ProjectContext context;
    private final SettingsCategory category;

    protected SettingsPane(ProjectContext context, SettingsCategory category)
    {
        this.context = context;
        this.category = category;
    }

    public ProjectContext getContext()
    {
        return context;
    }

    public SettingsCategory getCategory()
    {
        return category;
    }

    public abstract void saveToPreferences();

    /** Releases the tabs' content when the pane is no longer shown. */
    public abstract void clearTabs();

    /** Shows the saved preferences; the host calls it once the pane is built. */
    protected abstract void loadFromPreferences();
}
