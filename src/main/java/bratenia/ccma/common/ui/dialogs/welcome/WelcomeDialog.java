package bratenia.ccma.common.ui.dialogs.welcome;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.common.core.app.Context;
import bratenia.ccma.common.core.io.SampleLoader;
import bratenia.ccma.core.ui.layout.Spacing;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The window a tool shows when it starts: its welcome text, with a link that loads the tool's sample where the text
 * has "%s", and a box to stop showing it, kept in a preference.
 */
public class WelcomeDialog
{
    /** A sample data set a tool offers. */
    public abstract static class Sample
    {
        private final String label;
        private final String resourceFile;
        private final String extra;

        /** @param resourceFile the resource holding the sample's data */
        protected Sample(String label, String resourceFile, String extra)
        {
            this.label = label;
            this.resourceFile = resourceFile;
            this.extra = extra;
        }

        public String getLabel()
        {
            return label;
        }

        /** The loader of the sample, given the parameters "resource" and "extra". */
        protected abstract SampleLoader createLoader(Context context, Map parameters);
    }

    private final Context context;
    private final String text;
    private final Sample sample;
    private final String showKey;

    /**
     * @param preferences the store of the preference
     * @param showKey the boolean preference that tells whether the dialog shows at start
     */
    public WelcomeDialog(Context context, String text, Sample sample, Preferences preferences, String showKey)
    {
        this.context = context;
        this.text = text;
        this.sample = sample;
        this.showKey = showKey;
    }

    /** Whether the user wants the dialog at start. */
    public boolean isShownAtStart()
    {
        return Preferences.getBoolean(showKey);
    }

    /** Shows the dialog over the window. */
    public Stage show(Window owner)
    {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle("Welcome");
        TextFlow flow = new TextFlow();
        String[] parts = text.split("%s", 2);
        Hyperlink link = new Hyperlink(sample.getLabel());
        link.setOnAction(e -> {
            stage.close();
            sample.createLoader(context, Map.of("resource", sample.resourceFile, "extra", sample.extra)).load();
        });
        flow.getChildren().add(new Text(parts[0]));
        flow.getChildren().addAll(parts.length > 1 ? link : new Text("\n"), parts.length > 1 ? new Text(parts[1]) : link);
        CheckBox show = new CheckBox("Show this window when the tool starts");
        show.setSelected(isShownAtStart());
        show.setOnAction(e -> Preferences.set(showKey, show.isSelected()));
        VBox box = new VBox(Spacing.scale(1), flow, show);
        box.setPadding(new Insets(Spacing.scale(1.5)));
        box.setPrefWidth(Spacing.scale(35));
        stage.setScene(new Scene(box));
        stage.show();
        return stage;
    }
}
