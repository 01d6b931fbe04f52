/*
 * Builds a dialog where the user picks either default scaling or custom included and excluded
 * regions for rescaling overlays. Its result is a RescaleOverlayCommand.RegionPair, or null when
 * any button other than OK closes it. Every text edit and radio-button change reruns validate,
 * which disables OK while the custom regions are invalid or leave nothing to scale on. The
 * listeners are attached when the content is created and removed on close.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.common.ui.controls.fields.LabeledTextField;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.peak.PeakAnalysis;
import bratenia.utils.range.Range;
import bratenia.utils.range.Ranges;
import bratenia.ccma.common.ui.controls.InfoTooltip;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class RegionScalingDialog extends BaseDialog {

    private final ToggleGroup scaleToggle = new ToggleGroup();
    private RadioButton defaultButton;
    private RadioButton customButton;
    private final OverlayHost host;
    private LabeledTextField includedRegions;
    private LabeledTextField excludedRegions;
    /**
     * One-element array; createContent fills it with the default inclusion range before the
     * included-regions field is built from it.
     */
    private Range[] includedRegionArray = new Range[1];
    private Range[] excludedRegionArray;
    /**
     * Kept as a field so that unbindListeners can remove the same instance it added.
     */
    private ChangeListener textListener;

    /**
     * The superclass call dereferences host before checkNotNull runs, so a null host fails there
     * with a NullPointerException.
     */
    public RegionScalingDialog(final OverlayHost host) {
        super(host.getWindow(), BatchLabels.rescaleOverlayDialogLabel$, null, true, true);
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    @Override
    protected void onClose() {
        // Listeners are detached before the base class closes the dialog, so later text changes no
        // longer call validate.
        unbindListeners();
        super.onClose();
    }

    private void bindListeners() {
        textListener = (o, oldValue, newValue) -> {
            validate();
        };
        includedRegions.textProperty().addListener(textListener);
        excludedRegions.textProperty().addListener(textListener);

        // One handler serves both radio buttons. It enables the region fields only in custom mode,
        // then revalidates, since leaving custom mode drops any region errors.
        ActionHandler handler = event -> {
            if (customButton.isSelected()) {
                includedRegions.setDisable(false);
                excludedRegions.setDisable(false);
            } else {
                includedRegions.setDisable(true);
                excludedRegions.setDisable(true);
            }
            validate();
        };
        defaultButton.setOnAction(handler);
        customButton.setOnAction(handler);
    }

    private void unbindListeners() {
        includedRegions.textProperty().removeListener(textListener);
        excludedRegions.textProperty().removeListener(textListener);
        defaultButton.setOnAction(null);
        customButton.setOnAction(null);
    }

    @Override
    protected Region createContent() {
        defaultButton = new RadioButton(BatchLabels.defaultScalingLabel$);
        customButton = new RadioButton(BatchLabels.customScalingLabel$);
        scaleToggle.getToggles().setAll(defaultButton, customButton);
        final Spectrum spectrum = host.getController().getSpectrum();
        // Spans from the ppm of the last data point to that of the first. Both fields receive it
        // as their allowed range.
        final Range fullRange = new Range(spectrum.toPpm(spectrum.getData().length - 1), spectrum.toPpm(0));

        String style = "\n"
                + "    -fx-border-width: 5px;\n"
                + "    -fx-font-size: 14px ;\n"
                + "    -fx-background-radius: 4;\n"
                + "    -fx-border-radius: 4;\n";

        InfoTooltip toolTip = new InfoTooltip();
        toolTip.setStyle(style);
        toolTip.setText(BatchLabels.inclusionRegionToolTipLabel$);
        final InfoTooltip excludeTip = new InfoTooltip();
        excludeTip.setText(BatchLabels.exclusionRegionToolTipLabel$);
        excludeTip.setStyle(style);

        final Image image = ImageLoader.load("/graphics/icons/common/24x24/help.png");

        // The default inclusion trims one point from each end of the full range. For a 1024-point
        // spectrum it runs from the ppm of point 1022 to that of point 1.
        includedRegionArray[0] = new Range(spectrum.toPpm(spectrum.getData().length - 2), spectrum.toPpm(1.0));

        includedRegions = new LabeledTextField(includedRegionArray, fullRange);
        includedRegions.setHelp(image, toolTip);

        // Default exclusions are the ranges PeakAnalysis.peakWidthRanges returns for the spectrum,
        // one array entry per range.
        excludedRegionArray = PeakAnalysis.peakWidthRanges(spectrum)
                .stream()
                .toArray(Range[]::new);

        excludedRegions = new LabeledTextField(excludedRegionArray, fullRange);
        excludedRegions.setHelp(image, excludeTip);

        scaleToggle.getToggles().setAll(defaultButton, customButton);
        final Pane pane = new VBox(Spacing.scale(2.0));

        final VBox includePane = new VBox(Spacing.scale(0.5), new Label(BatchLabels.includedRegionsLabel$), includedRegions);
        final VBox excludePane = new VBox(Spacing.scale(0.5), new Label(BatchLabels.excludedRegionsLabel$), excludedRegions);
        final VBox contentPane = new VBox(Spacing.scale(1.5), defaultButton, new VBox(Spacing.scale(1.5), customButton, includePane, excludePane));
        final Section section = new Section("Scaling options", contentPane);
        section.setMinWidth(500);
        pane.getChildren().setAll(section);
        // validate runs here while neither button is selected yet, so it skips the custom checks
        // and leaves OK enabled. setSelected does not fire the action handler, so the fields are
        // disabled directly afterwards.
        bindListeners();
        validate();
        defaultButton.setSelected(true);
        includedRegions.setDisable(true);
        excludedRegions.setDisable(true);
        return pane;
    }

    @Override
    protected double getContentSpacing() {
        return Spacing.scale(2.0);
    }

    @Override
    protected void handleButton(final ButtonBase button) {

        // With default scaling the pair holds two null arrays. Otherwise it holds the parsed field
        // values. RescaleOverlayCommand treats a null result as a cancel.
        if (button == getOkButton()) {
            if (defaultButton.isSelected()) {
                setResult(new RescaleOverlayCommand.RegionPair(null, null));
            } else {
                setResult(new RescaleOverlayCommand.RegionPair(includedRegions.getValue(), excludedRegions.getValue()));
            }
        } else {
            setResult(null);
        }
        super.handleButton(button);
    }

    /**
     * Only custom mode is checked, and only the first failure is shown: included regions, then
     * excluded regions, then the net region. For example, including 1 to 9 ppm while excluding 0
     * to 10 ppm leaves no points, so the net-region error appears.
     */
    private void validate() {
        boolean valid = true;
        getValidationPanel().clear();
        if (customButton.isSelected()) {

            if (!includedRegions.isValid()) {
                getValidationPanel().show(includedRegions.getErrorMessage(false), MessageType.ERR);
                valid = false;
            } else if (!excludedRegions.isValid()) {
                getValidationPanel().show(excludedRegions.getErrorMessage(false), MessageType.ERR);
                valid = false;
            } else {
                final Spectrum spectrum = host.getController().getSpectrum();
                // the included regions minus the excluded ones must leave something to scale on
                if (Ranges.subtract(PeakAnalysis.pointRangesOf(spectrum, includedRegions.getValue()),
                        PeakAnalysis.pointRangesOf(spectrum, excludedRegions.getValue())).size() == 0) {
                    getValidationPanel().show(BatchLabels.noResultingNetRegionsErr$, MessageType.ERR);
                    valid = false;
                }
            }
        }

        // OK is enabled exactly when no check failed.
        getOkButton().setDisable(!valid);

    }
}
