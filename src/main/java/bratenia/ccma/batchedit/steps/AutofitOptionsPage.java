/*
 * Shows the autofit step of the batch-edit wizard, where the user sets the number of fit attempts,
 * the number of optimization rounds per attempt and the number of CPUs to use. The constructor
 * builds three range-checked number fields and fills them from preferences and the CPU limit. It
 * then wires listeners and runs a first validation. Typing in any field only revalidates the page.
 * Pressing Enter in a field writes its value into the shared BatchEditModel's fit options, and
 * model changes or wizard refreshes revalidate again.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.ui.dialog.wizard.RefreshableAdapter;
import bratenia.ccma.core.ui.dialog.wizard.Refreshable;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.application.product.ProductInfo;
import bratenia.ccma.application.settings.Preferences;
import bratenia.utils.CpuInfo;
import bratenia.utils.RegionParser;
import bratenia.utils.logging.Log;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Holds the three input fields plus the listener objects it registers, so the same instances can
 * be removed again on dispose.
 */
final class AutofitOptionsPage extends WizardStep {
    private NumberField fitAttemptsField;
    private NumberField roundsField;
    private NumberField cpuField ;
    /**
     * Kept so unbindEvents can remove exactly this listener from the model.
     */
    private ChangeListener2 autofitListener;
    private Refreshable refreshListener;
    private ChangeListener<String> textListener;


    /**
     * Constructor
     *
     * @param   context
     * @param   wizard
     */
    public AutofitOptionsPage(BatchContext context, Wizard wizard)
    {
        // The context is only null-checked here; the page reads its data through the wizard's
        // model instead.
        super("autofit options", wizard, "Autofit Setup.");
        Preconditions.checkNotNull(context);

        // Fields must exist before bindEvents attaches listeners and before validate reads their
        // validity, so these three calls cannot be reordered.
        buildLayout();

        bindEvents();

        validate();
    }




    /** {@inheritDoc} */
    @Override
    protected void onDispose() {
        unbindEvents();
    }




    /**
     * Builds the layout of the page.
     */
    private void buildLayout()
    {
        //----- Section: Options -----

        // Fit
        NumericRange fitRange = NumericRange.of(1, Integer.MAX_VALUE);
        // Accepts any positive integer; zero or negative entries make the field invalid and block
        // the step in validate.
        fitAttemptsField= new NumberField(fitRange);




        // Rounds
        NumericRange roundsRange = NumericRange.of(1, Integer.MAX_VALUE);
        roundsField = new NumberField(roundsRange);

        // Cpu

        final String tooltipstyle ="\n" +
                "    -fx-border-width: 5px;\n" +
                "    -fx-font-size: 12px ;\n" +
                "    -fx-background-radius: 4;\n" +
                "    -fx-border-radius: 4;\n" +
                "";
        // The CPU upper bound is the smaller of the product limit and the hardware count, e.g. a
        // product limit of 8 on a 16-core machine gives the range 1..8.
        int maxAllowedByProduct = ProductInfo.getInstance().getMaxCpuCount();
        int maxFromHardware = CpuInfo.getProcessorCount();
        Log.info("max allowed number of cpus by hardware= "+maxFromHardware);
        NumericRange cpuRange = NumericRange.of(1, java.lang.Math.min(maxAllowedByProduct,maxFromHardware));
        cpuField= new NumberField(cpuRange);



        final Tooltip fitTooltip =  new InfoTooltip();
        fitTooltip.setStyle(tooltipstyle);
        fitTooltip.setText("Number of fit results (cnx files) to be output for each input file.");

        final Tooltip roundsTooltip =  new InfoTooltip();
        roundsTooltip.setText("Number of times the algorithm will attempt to position peak clusters and optimize concentrations per fit attempt.");
        roundsTooltip.setStyle(tooltipstyle);

        final Tooltip cpuTooltip =  new InfoTooltip();
        cpuTooltip.setText("Number of CPUs that will be used during computations. The higher the number,  the least amount of time it will require but RAM usage will increase linearly.");
        cpuTooltip.setStyle(tooltipstyle);


        final Image helpIcon = ImageLoader.load("/graphics/icons/common/24x24/help.png");

        Label roundsLabel   = new Label("Number of internal rounds of optimization for each fit attempt:");
        // Integer.valueOf throws NumberFormatException if the stored preference string is not a
        // plain integer, which would abort building the page.
        roundsField.setValue(Integer.valueOf(Preferences.getString("profiler.autofit.snappingloops"))) ;
        roundsField.setPrefColumnCount(3);
        roundsField.setHelp(helpIcon, roundsTooltip);

        Label fitLabel   = new Label("Number of fit attempts (output files) per provided cnx spectrum:");
        fitAttemptsField.setValue(Integer.valueOf(Preferences.getString("profiler.autofit.montecarloloops"))) ;
        fitAttemptsField.setPrefColumnCount(3);
        fitAttemptsField.setHelp(helpIcon, fitTooltip);

        Label cpuLabel   = new Label("Number of CPUs used for parallel computations");
        // Defaults to the highest allowed CPU count instead of a stored preference.
        cpuField.setValue(cpuRange.getMax()) ;
        cpuField.setPrefColumnCount(3);
        cpuField.setHelp(helpIcon, cpuTooltip);






        // Builds a help line with a markup link, parsed into a TextFlow and capped in width so it
        // wraps beside the warning icon.
        String text = "\n"+RegionParser.format("For optimal results, refer to the [%s| User Guide] (section 5.4) ", "https://help.example/support/nmrsuite/11.0/#profiler.profileTool.completeAutofit?profiler.automaticFit");
        text+="for a description of the available setting options.";
        TextFlow flow = MarkupParser.parse(text);
        flow.setMaxWidth(Spacing.scale(45));

        Image warn = ImageLoader.load("/graphics/icons/common/48x48/warning.png");
        ImageView iv= new ImageView();
        // The viewport shows only the 48x48 area at the image origin, matching the icon's nominal
        // size.
        Rectangle2D r = new Rectangle2D(0,0,48,48) ;
        iv.setViewport(r);
        iv.setImage(warn);

        HBox hb = new HBox(Spacing.scale(0.5) ,iv, flow);


        // Labels go in column 0 and fields in column 1, with rows in the order rounds, fit
        // attempts, CPUs.
        GridPane optionsBox = new GridPane();
        optionsBox.setHgap(Spacing.scale(2.5));
        optionsBox.setVgap(Spacing.scale(1));
        optionsBox.add(roundsLabel, 0, 0);
        optionsBox.add(roundsField, 1, 0);
        optionsBox.add(fitLabel, 0, 1);
        optionsBox.add(fitAttemptsField, 1, 1);
        optionsBox.add(cpuLabel, 0, 2);
        optionsBox.add(cpuField, 1, 2);



        VBox optionsInner = new VBox(Spacing.scale(3), optionsBox);


        Section optionsSection = new Section("Autofit Options", optionsInner);
        optionsSection.setMinWidth(Spacing.scale(49));

        VBox mainBox = new VBox(Spacing.scale(2), optionsSection,hb);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box never grows wider than
        // its preferred width.
        mainBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        mainBox.setAlignment(Pos.CENTER_LEFT);

        //----- Root -----

        getChildren().addAll(mainBox);
    }




    /**
     * Adds event listeners.
     */
    private void bindEvents()
    {
        // The wizard's model is expected to be a BatchEditModel; any other type fails this cast
        // with ClassCastException.
        BatchEditModel model = (BatchEditModel) getWizard().getModel();

        // Validate all number entries whenever their text changes
        textListener = (obs, oldVal, newVal) -> validate();
        // One shared listener serves all three fields, so editing any of them revalidates the
        // whole page.
        fitAttemptsField.textProperty().addListener(textListener );
        roundsField.textProperty().addListener(textListener );
        cpuField.textProperty().addListener(textListener );

        // Push the options to the model on commit
        fitAttemptsField.setOnAction(e -> {
            Number val = fitAttemptsField.getValue();
            // The value is unboxed as an Integer before being stored as the Monte Carlo loop
            // count.
            model.getFitOptions().setMonteCarloLoops(((Integer) val).intValue());

                }
        );
        roundsField.setOnAction(e -> {
            Number val = roundsField.getValue();

            // Stores the committed rounds value as the snapping loop count.
            model.getFitOptions().setSnappingLoops(((Integer) val).intValue());

                }
        );
        cpuField.setOnAction(e -> {
            Number val = cpuField.getValue();

            model.getFitOptions().setCpuCount(((Integer) val).intValue());

            Log.info("set the number of CPUs to "+model.getFitOptions().getCpuCount());
                }
        );

        // Make sure we watch for model changes

        autofitListener = (property) -> validate();
        // Revalidates whenever the model reports a change to its autofit options.
        model.addListener(autofitListener, BatchEditModel.Property.AUTOFIT_OPTIONS);


        //refresh
        refreshListener = new RefreshableAdapter()
        {
            /** {@inheritDoc} */
            @Override
            public void refresh()
            {
                validate();
            }
        };
        // Registers with the wizard step's refresh mechanism so the page revalidates whenever it
        // is refreshed.
        addRefreshable(refreshListener);
    }




    /**
     * Remove event listeners.
     */
    private void unbindEvents()
    {
        // Clearing the actions stops disposed fields from writing into the model.
        fitAttemptsField.setOnAction(null);
        roundsField.setOnAction(null);
        cpuField.setOnAction(null);
        ((BatchEditModel) getWizard().getModel()).removeListener(autofitListener);
        removeRefreshable(refreshListener);

    }




    /**
     * Validate all of the fields.  If one fails, display a error message describing the issue.
     */
    private void validate()
    {
        // Checks the fields in a fixed order and shows only the first error, e.g. with both fit
        // attempts and rounds invalid only the fit-attempts message appears.
        boolean valid = true;

        // Clears any earlier error first, so the message panel is empty when every field passes.
        setMessage(null);

        if (!fitAttemptsField.isValid()) {
            valid = false;
            String msg = fitAttemptsField.getErrorMessage(false);
            setMessage(msg, MessageType.ERR);
        } else if (!roundsField.isValid()) {
            valid = false;
            String msg = roundsField.getErrorMessage(false);
            setMessage(msg, MessageType.ERR);
        } else if (!cpuField.isValid()) {
            valid = false;
            String msg = cpuField.getErrorMessage(false);
            setMessage(msg, MessageType.ERR);

        }

        // Marks the step complete only when all three fields are valid.
        setComplete(valid);
    }



}
