/*
 * Lets the user pick a baseline correction type, tune spline parameters in a popup, or load a
 * previous baseline from a CNX file, and writes the result as a BaselineSpec into the shared
 * BaselineModel. Edits flow one way through getAutoBaseline: a combo action or any change to the
 * popup's settings map builds a spec and calls setAutoBaseline. Changes flow back through
 * applySettings: when the model's change set holds AUTO_BASELINE, the spec's type and parameters
 * are pushed into the combo and the settings map. LoadBaselineTask runs through the processor,
 * reads the file, and hands the combo value and the settings map over on the UI thread. Once the
 * settings map is updated, the map listener writes the model.
 */
package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.batch.Messages;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.event.ChangeListener2;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.core.peak.baseline.BaselineFactory;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.ui.layout.cell.BaselineTypeCell;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.window.WizardWindow;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.ui.baseline.spline.SplineSettingsMenu;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * WizardStep for the baseline correction settings.
 */

final class BcBaselineStep extends BaselineWizardStep
{
    /**
     * Every BaselineType except NONE is offered, because getAutoBaseline throws
     * IllegalStateException for NONE.
     */
    private final ComboBox<BaselineType> baselineCombo = new ComboBox<>(
            FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));

    private final Button settingsButton =
            new ActionButtonBase("", ImageLoader.loadIcon("/graphics/icons/processor/16x16/effect.settings.png"));
    /**
     * The popup is given the combo's value property, so it depends on the type currently selected.
     */
    private final SplineSettingsMenu settingsPopup = new SplineSettingsMenu(baselineCombo.valueProperty());

    private final Button loadButton =
            new ActionButtonBase("", ImageLoader.loadIcon("/graphics/icons/filechooser/16x16/cnxfile.png"));

    /**
     * Listener for changes to the auto spline baseline correction setting.
     */
    private ChangeListener2 autoBaselineListener;
    private InvalidationListener baselineListener;

    private final ProcessorContext processor;

    /**
     * Class constructor. See parent class for details.
     */
    BcBaselineStep(ProcessorContext processor, WizardContext parent)
    {
        super("bcSettingsStep", parent, Messages.batchProcessWizBcSummary$);
        this.processor = processor;
        // These defaults must be set before setAutoBaseline below, so that the first spec written
        // to the model already carries them. The map listener is not registered yet, so these puts
        // do not write the model.
        baselineCombo.setValue(BaselineType.WHITTAKER_SPLINE);
        settingsPopup.settingsMap().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount1);
        settingsPopup.settingsMap().put("breakPointsString", null);
        ((BaselineModel) getWizard().getModel()).setAutoBaseline(getAutoBaseline());
        buildLayout();
        registerListeners();
        applySettings();
    }

    /**
     * Cleans up listeners.
     */
    @Override
    protected void dispose()
    {
        super.dispose();
        unregisterListeners();
    }

    /**
     * Builds the step's layout.
     */
    private void buildLayout()
    {
        baselineCombo.setCellFactory(param -> new BaselineTypeCell());
        baselineCombo.setButtonCell(new BaselineTypeCell());

        // Settings button is disabled while the settings popup is showing or
        // when the selected type is not one of the spline corrections
        settingsButton.disableProperty().bind(new ObjectBinding<Boolean>()
        {
            {
                // Binding both dependencies makes the binding recompute whenever the popup opens
                // or closes and whenever the selected type changes.
                super.bind(settingsPopup.showingProperty(), baselineCombo.valueProperty());
            }

            // For example, LINEAR gives true (disabled), and WHITTAKER_SPLINE with the popup
            // hidden gives false (enabled).
            protected Boolean computeDisabled()
            {
                BaselineType baselineType = baselineCombo.getValue();

                return !EnumSet.of(
                        BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE)
                        .contains(baselineType)
                        || settingsPopup.isShowing();
            }

            @Override
            protected Boolean computeValue()
            {
                return computeDisabled();
            }
        });

        settingsButton.setMinWidth(USE_COMPUTED_SIZE);

        Label descrLabel = new Label(Messages.batchProcessWizBcDescription$);

        // The combo, settings button and load button sit in one row sized to their preferred
        // widths.
        HBox baselineBox = new HBox(Spacing.scale(0.25), baselineCombo, settingsButton, loadButton);
        baselineBox.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        VBox content = new VBox(Spacing.scale(2), descrLabel, baselineBox);
        content.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        content.setAlignment(Pos.TOP_CENTER);

        getChildren().add(content);
        applySettings();
    }

    /**
     * Creates the baseline spec for the selected baseline type.
     */
    private BaselineSpec getAutoBaseline()
    {
        BaselineSpec baseline;
        Log.debug("in getAutoBaseline");
        // A null combo value would throw NullPointerException at this enum switch, before any case
        // is reached.
        switch (baselineCombo.getValue())
        {
            case NONE:
                throw new IllegalStateException();
            case LINEAR:
                baseline = new BaselineSpec(baselineCombo.getValue());
                break;
            // Only the three spline types carry the popup's current settings, and LINEAR is built
            // from its type alone.
            case CMX_SPLINE:
            case WHITTAKER_SPLINE:
            case BXR_SPLINE:
                baseline = new BaselineSpec(baselineCombo.getValue(),
                        settingsPopup.settingsSnapshot());
                break;
            // loadLastUsedBaseline also writes the model itself, so the model receives this spec
            // twice when the caller stores it again.
            case LAST_BASELINE:
                baseline = loadLastUsedBaseline();
                break;
            // FROM_FILE returns whatever spec the model already holds; values loaded from a file
            // reach the model later through the settings-map listener.
            case FROM_FILE:
                baseline = ((BaselineModel) getWizard().getModel()).getAutoBaseline();
                break;
            default:
                throw new IllegalStateException();
        }
        return  baseline;
    }

    /**
     * Registers listeners.
     */
    private void registerListeners()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        // A null path makes the task open a file chooser instead of reading a given file.
        loadButton.setOnAction(event -> {
            processor.execute(new LoadBaselineTask(true, null));
        });

        String tooltipStyle = "\n    -fx-border-width: 5px;\n    -fx-font-size: 14px ;"
                + "\n    -fx-background-radius: 4;\n    -fx-border-radius: 4;\n";
        // The tooltip appears only after the pointer rests on the button for two seconds.
        Tooltip tip = new InfoTooltip("Load baseline from CNX file");
        tip.setShowDelay(Duration.seconds(2));
        tip.setStyle(tooltipStyle);
        loadButton.setTooltip(tip);

        autoBaselineListener = value ->
        {
            applySettings();
        };
        // Model changes reported under AUTO_SPLINE_BC trigger applySettings, which resyncs the
        // combo and the settings map.
        model.addListener(autoBaselineListener, BaselineModel.Property.AUTO_SPLINE_BC);

        // The button toggles the popup, anchored below itself; while the popup shows, the disable
        // binding keeps the button disabled.
        settingsButton.setOnAction((event) ->
        {
            if (settingsPopup.isShowing())
            {
                settingsPopup.hide();
            }
            else
            {
                settingsPopup.show(settingsButton, Side.BOTTOM, 0, 0);
            }
        });
        baselineCombo.setOnAction(event ->
        {
            // Choosing FROM_FILE starts the file-loading task. The spec written on the next line
            // is the model's existing one, because that is what getAutoBaseline returns for this
            // type.
            if (baselineCombo.getValue() == BaselineType.FROM_FILE)
                processor.execute(new LoadBaselineTask(true, null));
            model.setAutoBaseline(getAutoBaseline());
        });

        // Any change to the settings map rebuilds the spec and writes the model. This covers popup
        // edits and the putAll calls made by applySettings and by the task.
        baselineListener = observable ->
        {
            model.setAutoBaseline(getAutoBaseline());
        };

        settingsPopup.settingsMap().addListener(baselineListener);
    }

    /**
     * Unregisters listeners.
     */
    private void unregisterListeners()
    {
        BaselineModel model = (BaselineModel) getWizard().getModel();
        // Each listener and handler set in registerListeners is released here, including the
        // settings-map listener.
        model.removeListener(autoBaselineListener);
        settingsButton.setOnAction(null);
        baselineCombo.setOnAction(null);
        loadButton.setOnAction(null);
        settingsPopup.settingsMap().removeListener(baselineListener);

    }

    /**
     * Sets the fields from the model.
     */
    @Override
    protected void applySettings()
    {
        super.applySettings();
        BaselineModel model = (BaselineModel) getWizard().getModel();
        // The combo and settings map are overwritten only when the model reports an AUTO_BASELINE
        // change; otherwise the current UI values stay.
        if (model.getChanges().contains(BaselineModel.Change.AUTO_BASELINE))
        {
            BaselineSpec spec = model.getAutoBaseline();
            baselineCombo.setValue(spec.getType());
            // putAll merges parameters into the map, so keys absent from the spec keep their
            // previous values.
            settingsPopup.settingsMap().putAll(spec.getParameters());
        }
        setComplete(true);
    }

    /** Loads the baseline of a .cnx file, as the load button does once the user has chosen the file. */
    void loadBaseline(Path cnxPath)
    {
        // Passing a path skips the file chooser and reads that file directly.
        processor.execute(new LoadBaselineTask(true, cnxPath));
    }

    /**
     * The last-used baseline is read through BaselineFactory and stored in the model before it is
     * returned.
     */
    private BaselineSpec loadLastUsedBaseline()
    {
        BaselineSpec baseline = BaselineFactory.loadLastUsed();
        BaselineModel model = (BaselineModel) getWizard().getModel();
        model.setAutoBaseline(baseline);
        return baseline;
    }

    /**
     * Loads a previous baseline either from a CNX file or from the preferences.
     */
    private final class LoadBaselineTask extends Task
    {
        private final boolean useCnxFile;
        private final Path cnxPath;
        private LoadBaselineTask(boolean useCnxFile, Path cnxPath)
        {
            super(false, false);
            this.useCnxFile = useCnxFile;
            this.cnxPath = cnxPath;
        }
        @Override
        public void run()
        {
            super.run();
            // Starting from NONE gives the finally block something to close even when no file was
            // read.
            ProgressDialog progressDialog = ProgressDialog.NONE;

            try
            {
                String breakpoints = null;
                BaselineSpec baselineSpec = null;
                WizardWindow window = BcBaselineStep.this.getWizard().getStage();
                if (useCnxFile)
                {
                    Path path = cnxPath;
                    // With no path given, the user chooses a CNX file starting in the processor's
                    // working directory. If the chooser is dismissed it yields null, which marks
                    // the task cancelled.
                    if (cnxPath == null)
                    {
                        FileChooserSpec chooser = new FileChooserSpec(processor.getWorkingDirectory());
                        chooser.setTitle("Select a cnx file with a Previous baseline");
                        chooser.getFilters().add(FileChooserSpec.CNX_FILTER);
                        chooser.setSelectedFilter(FileChooserSpec.CNX_FILTER);
                        path = chooser.showOpen(window);
                    }

                    if (path != null)
                    {

                        progressDialog = ProgressDialog.open("Loading baseline ...", window);
                        // Reading and loading the spectrum can throw, which the catch block
                        // reports; the progress dialog is open during this work.
                        Spectrum spectrum = new Spectrum(CnxReader.read(path));

                        spectrum.load(false, true);

                        // Only the first region that is a Baseline is used; any later ones are
                        // ignored.
                        var maybeBaseline = spectrum.regions()
                                .stream()
                                .filter(region -> region instanceof Baseline)
                                .findFirst();

                        // The dialog is closed before any alert is shown, and the finally block
                        // closes it a second time.
                        progressDialog.close();

                        if (maybeBaseline.isPresent())
                        {
                            Baseline baseline = (Baseline) maybeBaseline.get();
                            baselineSpec = baseline.spec();
                            final BaselineType type = baselineSpec.getType();
                            // Combo updates are posted to the UI thread, and the type is copied
                            // into a final local so the lambda can capture it.
                            UiThread.runLater(() -> baselineCombo.setValue(type));
                            breakpoints = BaselineCorrection.formatBreakPoints(baseline, spectrum);
                        }
                    }
                    else
                    {
                        setCancelled(true);
                    }
                }
                else
                {
                    // This branch rebuilds the spec from stored preference keys and takes the
                    // breakpoints string from a separate preference.
                    Log.debug("Using breakpoints stored in Preferences");
                    final BaselineType type = BaselineType.fromKey(
                        Preferences.getString("processor.baseline.correction.bctype"));
                    UiThread.runLater(() -> baselineCombo.setValue(type));
                    Map settings = BaselineCorrection.defaultParameters(
                            type,
                        Preferences.getString("processor.baseline.correction.bcsettings"));
                    breakpoints = Preferences.getString("platform.baseline.correction.lastused.breakpoints");
                    baselineSpec = new BaselineSpec(type, settings);
                }

                // Breakpoints are present only when a baseline was found or read from preferences.
                // They are merged with the spec's parameters and pushed into the map, and
                // runAndWait blocks until the map update finishes.
                if (breakpoints != null)
                {
                    final Map loaded = new HashMap(baselineSpec.getParameters());
                    loaded.put("breakPointsString", breakpoints);
                    UiThread.runAndWait(() -> settingsPopup.settingsMap().putAll(loaded));
                    // The popup holds lambdas on a log10 scale, so a stored lambda of 100000
                    // becomes 5. Any other type leaves the lambda properties as they were.
                    switch (baselineSpec.getType())
                    {
                        case WHITTAKER_SPLINE:
                            double lambda = (double) baselineSpec.getParameters()
                                    .get("wh_spline.lambda");
                            settingsPopup.whittakerLambdaProperty().setValue(Math.log10(lambda));
                            break;
                        case BXR_SPLINE:
                            double bxrLambda = (double) baselineSpec.getParameters()
                                    .get("bxr_spline.lambda");
                            settingsPopup.bxrLambdaProperty().setValue(Math.log10(bxrLambda));
                            break;
                    }
                }
                else if (useCnxFile && !isCancelled())
                {
                    Alerts.show(window,
                        "The chosen file does not have any previous Baseline Correction\n"
                            + "effects that can be used.", "No Baseline Correction Found", true);
                }
            }
            catch (Throwable throwable)
            {
                // Any failure is logged and shown as an error. For example, a missing lambda
                // parameter makes the cast to double unbox null and throw NullPointerException.
                Log.error(throwable);
                Alerts.show(BcBaselineStep.this.getWizard().getStage(),
                    "The previous Baseline Correction could not be loaded, or only in part:\n"
                        + "the file cannot be read or a setting of its baseline is missing.",
                    "Baseline Not Loaded", Alerts.ERROR, false);
            }
            finally
            {
                // Closing here ensures the progress dialog goes away even when reading the file
                // throws.
                progressDialog.close();
            }
        }
    }
}
