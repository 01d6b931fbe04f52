/*
 * Shows the final page of the baseline batch wizard, summarising the model's file count and its
 * ordered list of changes as three marked-up text blocks. The constructor builds the layout once
 * and then subscribes a listener to the BaselineModel. On each model notification, updateTexts
 * rebuilds all three blocks, calling describeChange once per change to turn the change and the
 * model's matching settings into a numbered sentence. The same listener instance is kept so
 * removeListener can detach it from the model.
 */
package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.core.ui.dialog.wizard.WizardStep;
import bratenia.ccma.core.ui.controls.FittingScrollPane;
import bratenia.ccma.core.ui.controls.ResizableTextFlow;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.application.AppConfig;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ReportFormats;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.utils.range.Range;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Summary step of the batch processing wizard that presents the user with a list of steps and files.
 */
final class SummaryStep extends WizardStep {
    /**
     * Formats are created once per class and shared by every instance, so all summaries render
     * numbers with the same AppConfig or ReportFormats settings.
     */
    private static final Format locationFormat = AppConfig.LOCATION.createFormat();
    private static final Format heightFormat = AppConfig.HEIGHT.createFormat();
    private static final Format widthFormat = AppConfig.WIDTH.createFormat();
    private static final Format concentrationFormat = AppConfig.CONCENTRATION.createFormat();
    private static final Format phFormat = AppConfig.PH.createFormat();
    private static final Format phErrorFormat = AppConfig.PH_ERROR.createFormat();
    private static final Format lineBroadeningFormat = AppConfig.LINE_BROADENING.createFormat();
    private static final Format regionFormat = ReportFormats.REGION.createFormat();
    private static final Format linewidthFormat = AppConfig.LINEWIDTH.createFormat();

    /**
     * The three flows are filled only by updateTexts; buildLayout places them in a fixed vertical
     * order: main text, scrolled steps text, then files text.
     */
    private final ResizableTextFlow stepsText = new ResizableTextFlow();
    private final ResizableTextFlow mainText = new ResizableTextFlow();
    private final ResizableTextFlow filesText = new ResizableTextFlow();
    private ChangeListener2 listener;

    SummaryStep(WizardContext context) {
        super("summaryStep", context, Messages.batchProcessWizSummarySummary$);
        setFinal(true);
        buildLayout(); //Build the GUI
        // The listener is kept in a field because removeListener must pass the same instance back
        // to the model.
        listener = source -> updateTexts(); //Install model listeners.
        ((BaselineModel) getWizard().getModel()).addListener(listener);

    }

    /**
     * Removes this step listeners from the model.
     */
    @Override
    protected void removeListener() {
        ((BaselineModel) getWizard().getModel()).removeListener(listener);
    }

    /**
     * Creates the GUI of this step.
     */
    private void buildLayout() {
        // A max size of Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so each flow stays at
        // its preferred size. The steps flow is additionally capped at Spacing.scale(34) wide.
        mainText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        stepsText.setMaxSize(Spacing.scale(34), Double.NEGATIVE_INFINITY);
        filesText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        StackPane pane = new StackPane(stepsText);
        FittingScrollPane scroll = new FittingScrollPane(pane);
        scroll.setMinHeight(Spacing.scale(1.23));
        scroll.setFitToWidth(true);
        scroll.setFocusTraversable(false);
        final Insets insets = new Insets(Spacing.scale(0.5), Spacing.scale(0.5), Spacing.scale(0.5), Spacing.scale(0.5));
        // The scroll viewport follows the height of the steps text, less Spacing.scale(1). If that
        // remaining height is under Spacing.scale(12), the pane gets no background or padding.
        // Otherwise it gets a lighter background and the shared insets.
        stepsText.heightProperty().addListener((observable, oldValue, newValue) -> UiThread.run(() -> {
            scroll.setPrefViewportHeight(newValue.doubleValue() - Spacing.scale(1));
            //Short content: no inner background; otherwise a lighter padded background.
            if (newValue.doubleValue() - Spacing.scale(1) < Spacing.scale(12)) {
                scroll.setStyle("-fx-background-insets: 0;");
                pane.setStyle(null);
                pane.setPadding(Insets.EMPTY);
            } else {
                scroll.setStyle(null);
                pane.setStyle("-fx-background-color: derive(-fx-background, 20%)");
                pane.setPadding(insets);
            }
        }));
        VBox.setMargin(scroll, new Insets(0, Spacing.scale(0.5), 0, Spacing.scale(0.5)));
        VBox box = new VBox(Spacing.scale(1.25), mainText, scroll, filesText);
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        box.setPadding(new Insets(Spacing.scale(1), 0, 0, 0));
        getChildren().add(box);
    }

    /**
     * Returns a {@code String} describing the specified <var>change</var> in terms of itself and the current configuration
     * associated with the change.
     *
     * @param change the change
     * @return the string description
     */
    @SuppressWarnings("incomplete-switch")
    private String describeChange(BaselineModel.Change change) {
        // The model is read at call time, so the description reflects the current settings rather
        // than the values when the change was added.
        BaselineModel model = (BaselineModel) getWizard().getModel();
        String text = change.getDescription(); //Default description of the change
        // The switch only overrides text; any change kind not listed keeps the description
        // returned by getDescription.
        switch(change) {
            case CLEAR:
                // With no clear target the singular message is used. Otherwise the plural form is
                // filled with the target's value.
                text = model.getClearTarget() == null ? Messages.singular(Messages.batchProcessWizSummaryClearTxt$) :
                        Messages.printf(Messages.plural(Messages.batchProcessWizSummaryClearTxt$), model.getClearTarget().getValue());
                break;
            case CHANGE_CSI: //Describe the configuration settings
                BaselineModel.CsiSettings csi = model.getCsiSettings();
                List<String> list = new ArrayList<>();
                if(csi.type != null)
                    list.add(Messages.printf(Messages.batchProcessWizSummaryCSITypeTxt$, csi.type.getName()));
                if(csi.concentration != null)
                    list.add(Messages.printf(Messages.batchProcessWizSummaryCSIConcTxt$, concentrationFormat.format(csi.concentration)));

                // A null auto flag adds nothing. True adds only the auto phrase, so location,
                // height and width are ignored. False adds each of those that is non-null, with
                // the area phrase appended to height and width when area is set.
                if(csi.auto != null) {
                    if(csi.auto) list.add(Messages.batchProcessWizSummaryCSIAutoTxt$);
                    else {
                        if(csi.location != null)
                            list.add(Messages.printf(Messages.batchProcessWizSummaryCSILocationTxt$, locationFormat.format(csi.location)));
                        if(csi.height != null)
                            list.add(Messages.printf(Messages.batchProcessWizSummaryCSIHeightTxt$, heightFormat.format(csi.height)) +
                                (csi.area ? Messages.batchProcessWizSummaryCSIAreaTxt$ : "")); //NON-NLS
                        if(csi.width != null) list.add(Messages.printf(Messages.batchProcessWizSummaryCSIWidthTxt$,
                            widthFormat.format(csi.width)) + (csi.area ? Messages.batchProcessWizSummaryCSIAreaTxt$ : ""));
                    }
                }
                // Builds a list phrase such as [a, b, c] into "a, b" + and-text + "c". A single
                // item skips the join, because limit(0) yields an empty string. The result gets
                // its first character upper-cased and a closing period. If the list is empty, the
                // default description stands.
                if(!list.isEmpty()) { //Calculate the phrase to describe the current settings
                    String joined = list.stream().limit(list.size() - 1).collect(Collectors.joining(", "));
                    if(list.size() > 1) joined += Messages.batchProcessWizSummaryAndTxt$ + list.get(list.size() - 1);
                    else if(list.size() == 1) joined = list.get(0);
                    text = joined.substring(0, 1).toUpperCase() + joined.substring(1, joined.length()) + "."; //NON-NLS
                }
                break;
            case CHANGE_PH: //Describe the configuration settings
                BaselineModel.PhSettings ph = model.getPhSettings();
                // Auto takes precedence over any stored pH or error. Otherwise the text is picked
                // from pH and error together, pH alone or error alone. If neither is set, the
                // default description remains.
                if(ph.auto) {
                    text = Messages.batchProcessWizSummaryPhAutoTxt$;
                } else if(ph.ph != null && ph.error != null) {
                    text = Messages.printf(Messages.batchProcessWizSummaryPhAndErrorTxt$,
                            phFormat.format(ph.ph), phErrorFormat.format(ph.error));
                } else if(ph.ph != null) text = Messages.printf(Messages.batchProcessWizSummaryPhTxt$,phFormat.format(ph.ph));
                else if(ph.error != null) text = Messages.printf(Messages.batchProcessWizSummaryPhErrorTxt$,phErrorFormat.format(ph.error));
                break;
            case LINE_BROADENING: //Describe the configuration setting
                text = Messages.printf(Messages.batchProcessWizSummaryLBTxt$,lineBroadeningFormat.format(model.getLineBroadening()));
                break;
            case AUTO_PHASING: //No configuration settings
                text = Messages.batchProcessWizSummaryPhasingTxt$;
                break;
            case AUTO_BASELINE: //Describe the configuration setting
                text = Messages.printf(Messages.batchProcessWizSummaryBCTxt$,
                        Messages.pluralize(Messages.batchProcessWizSummaryBCTypeTxt$, model.getAutoBaseline().getType() != BaselineType.LINEAR));
                break;
            case AUTO_SHIM_CORRECTION:
                Double shimLinewidth = model.getShimLinewidth();
                // Without a shim linewidth, "." is passed so the message still ends its sentence.
                // Otherwise a formatted linewidth phrase is inserted.
                String linewidth = shimLinewidth == null ? "." : Messages.printf(Messages.batchProcessWizSummarySCLinewidthTxt$,
                        linewidthFormat.format(shimLinewidth));
                text = Messages.printf(Messages.batchProcessWizSummarySCTxt$, linewidth);
                break;
            case REGION_DELETION: //Describe the configuration setting
                Range range = model.getDeletionRegion();
                // A null region gives the singular message. Otherwise the plural form gets the
                // formatted lower and upper bounds.
                text = range == null ? Messages.singular(Messages.batchProcessWizSummaryRDTxt$) :
                        Messages.printf(Messages.plural(Messages.batchProcessWizSummaryRDTxt$),
                        regionFormat.format(range.getLower()), regionFormat.format(range.getUpper()));
                break;
            case REVERSE_SPECTRUM: //No configuration settings
                text = Messages.batchProcessWizSummaryReverseTxt$;
                break;
        }
        // Step numbers are 1-based positions in the change list. Because indexOf finds the first
        // match, a change listed twice shows the first position both times.
        int stepNumber = model.getChanges().indexOf(change) + 1;
        return Messages.printf(Messages.batchProcessWizSummaryStepLine$, stepNumber, text);
    }

    /**
     * Updates the texts of each component.
     */
    private void updateTexts() {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        // The plural form is chosen only for more than one file, so counts of 0 and 1 both use the
        // other form.
        String filesLine = Messages.printf(Messages.pluralize(Messages.batchProcessWizSummaryFilesLine$,
                model.getFiles().size() > 1), model.getFiles().size());
        String stepsLine =
                Joiner.on("\n\n").join(model.getChanges().stream().map(this::describeChange).iterator()); //NON-NLS
        // setAll replaces the previous nodes, so repeated updates do not accumulate text.
        stepsText.getChildren().setAll(MarkupParser.parse(stepsLine));
        mainText.getChildren().setAll(MarkupParser.parse(Messages.printf(Messages.pluralize(Messages.batchProcessWizSummaryMainText$,
                model.getChanges().size() > 1),model.getChanges().size())));
        filesText.getChildren().setAll(MarkupParser.parse(filesLine));
    }
}
