/*
 * Builds the baseline-correction panel of a processor: a type combo box, a spline settings popup,
 * a file-load button and one action button whose meaning depends on state, next to a block of help
 * text. The action button computes an automatic baseline (spline types in a background task,
 * linear at once), restores breakpoints saved in preferences or read from a CNX file, or, when the
 * automatic baseline is the current one, resets to the displayed baseline. The field autoBaseline
 * is the shared state that decides the reset case and the button text. Each action that bubbles up
 * to the content saves type, settings and breakpoints to preferences for the last-used option.
 * Listeners added in the constructor are removed again in detach.
 */
package bratenia.ccma.baseline.ui;

import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.core.ui.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressDialog;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.file.FileType;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.layout.Section;
import bratenia.ccma.core.ui.layout.cell.BaselineTypeCell;
import bratenia.ccma.core.ui.baseline.spline.SplineSettingsMenu;
import bratenia.ccma.core.ui.util.MarkupParser;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.effect.Baseline;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.peak.FileDragHandler;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.core.util.PeakOptions;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.panel.ProcessorPanel;
import bratenia.utils.FeatureFlags;
import bratenia.utils.RegionParser;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;
import bratenia.utils.fx.UiThread;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

final class BaselineCorrectionPane extends ProcessorPanel {

    /**
     * Offers every baseline type except NONE; the action switch below throws for any type it does
     * not handle, so a type added here needs a case there.
     */
    private final ComboBox<BaselineType>  baselineTypeBox = new ComboBox<>(FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));
    private final Button                  actionButton    = new ActionButtonBase(Messages.baselineTabFindBCButtonText$);
    private final Button                  loadFileButton  = new ActionButtonBase("", ImageLoader.load("/graphics/icons/filechooser/16x16/cnxfile.png"));
    private final Button                  settingsButton  = new ActionButtonBase("", ImageLoader.load("/graphics/icons/processor/16x16/effect.settings.png"));
    /**
     * Shares the combo box's value property, so it must be built before buildLayout binds the
     * button states to it.
     */
    private final SplineSettingsMenu      splineSettingsPopup;
    /**
     * Baseline produced by the last automatic run, or null after a reset; while it equals the
     * model's current baseline the action button acts as a reset.
     */
    private Baseline                      autoBaseline;
    /**
     * These three are kept as fields only so unbindListeners can remove exactly the instances that
     * bindListeners added.
     */
    private MapChangeListener             mapListener;
    private ChangeListener<Boolean>       valueListener;
    private ActionHandler                 actionHandler;


    /**
     * Order matters: the popup needs the combo box, buildLayout installs the content that
     * updateControls disables, and listeners are attached last so building the layout triggers
     * none of them.
     */
    public BaselineCorrectionPane(final ProcessorModel model) {

        super(model);

        splineSettingsPopup = new SplineSettingsMenu(baselineTypeBox.valueProperty());

        buildLayout();

        updateControls();

        bindListeners();

    }


    /**
     * Removes the listeners on the shared settings map, lock property and content before the base
     * class detaches.
     */
    @Override
    public void detach() {

        unbindListeners();
        super.detach();

    }


    /**
     * True only when an automatic baseline exists and equals the model's current baseline; either
     * being null gives false.
     */
    private boolean isAutoBaselineSelected() {

        final var currentBaseline = model().currentBaseline();
        return currentBaseline != null && autoBaseline != null && autoBaseline.equals(currentBaseline);

    }


    /**
     * Sets the action button text for three states: loading breakpoints for the last-used type,
     * reset when the automatic baseline is current, otherwise find. Disables the whole content
     * when the current baseline is not accepted by isEnabledFor.
     */
    void updateControls() {

        if (baselineTypeBox.getValue() == BaselineType.LAST_BASELINE)
            actionButton.setText("Load baseline breakpoints");
        else if (isAutoBaselineSelected())
            actionButton.setText(Messages.baselineTabResetButtonText$);
        else
            actionButton.setText(Messages.baselineTabFindBCButtonText$);

        content().setDisable(!isEnabledFor(model().currentBaseline()));

    }


    private void buildLayout() {

        // Both the drop-down cells and the closed button cell render through BaselineTypeCell.
        baselineTypeBox.setCellFactory(param -> new BaselineTypeCell());
        baselineTypeBox.setButtonCell(new BaselineTypeCell());

        final var baseline = model().displayedBaseline();
        // Starts from the type and parameters of the baseline already displayed, so reopening the
        // panel shows its settings.
        baselineTypeBox.setValue(baseline.spec().getType());

        Log.info("AutoBaselineHint getSettings Map contains:");
        baseline.spec().getParameters().forEach((k, v) -> Log.info(k + "\t" + v.toString()));

        // This copy happens before bindListeners adds the map listener, so this putAll does not
        // trigger a recompute.
        splineSettingsPopup.settingsMap().putAll(baseline.spec().getParameters());

        // Help text of five paragraphs; the third names the platform-specific key, chosen by the
        // OSX flag.
        final var notesText = Messages.baselineTabLine1LabelText$
                              + "\n\n" + Messages.baselineTabLine2LabelText$
                              + "\n\n" + Messages.printf(Messages.baselineTabLine3LabelText$, FeatureFlags.isOsx() ? Messages.baselineTabLine3OSXKeyText$ : Messages.baselineTabLine3KeyText$)
                              + "\n\n" + Messages.baselineTabLine4LabelText$ + "\n\n" + Messages.baselineTabLine5LabelText$;
        final var notesLabel = MarkupParser.parse(notesText);
        // Negative infinity is JavaFX's USE_PREF_SIZE, so the label keeps its preferred width.
        notesLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        notesLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        // Settings are only editable for the three spline types, and the button also stays
        // disabled while the popup is open.
        settingsButton.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                super.bind(BaselineCorrectionPane.this.splineSettingsPopup.showingProperty(), BaselineCorrectionPane.this.baselineTypeBox.valueProperty());
            }

            @Override
            protected Boolean computeValue() {
                final var type = BaselineCorrectionPane.this.baselineTypeBox.getValue();
                return !EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE).contains(type) || BaselineCorrectionPane.this.splineSettingsPopup.isShowing();
            }
        });
        settingsButton.setMinWidth(USE_COMPUTED_SIZE);

        // Disables the action button for a spline type while the popup reports active settings.
        // The binding depends only on the popup's showing state and the combo value, so
        // isSettingsActive is re-read only when one of those two changes.
        actionButton.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                super.bind(BaselineCorrectionPane.this.splineSettingsPopup.showingProperty(), BaselineCorrectionPane.this.baselineTypeBox.valueProperty());
            }

            @Override
            protected Boolean computeValue() {
                final var type = BaselineCorrectionPane.this.baselineTypeBox.getValue();
                return EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE).contains(type) && BaselineCorrectionPane.this.splineSettingsPopup.isSettingsActive();
            }
        });


        final var controlBox = new HBox(Spacing.scale(0.25), baselineTypeBox, settingsButton, loadFileButton);
        // Sliders hold lambda on a log10 scale: a stored lambda of 100000 sets the slider to 5.
        // The parameter must be present as a Double, since the cast unboxes it. CMX and the
        // non-spline types leave the sliders alone.
        switch (baseline.spec().getType()) {
            case CMX_SPLINE:
                break;
            case WHITTAKER_SPLINE:
                final var whittaker_lambda = (double) baseline.spec().getParameters().get("wh_spline.lambda");
                Log.info("setting slider to "+whittaker_lambda);
                splineSettingsPopup.whittakerSlider().setValue(Math.log10(whittaker_lambda));
                break;

            case BXR_SPLINE:
                final var bxr_lambda = (double) baseline.spec().getParameters().get("bxr_spline.lambda");
                Log.info("setting slider to "+bxr_lambda);
                splineSettingsPopup.bxrSlider().setValue(Math.log10(bxr_lambda));
                break;

        }
        // Runs after the sliders hold the loaded lambda values.
        splineSettingsPopup.syncControls();

        final var actionBox = new VBox(Spacing.scale(1.0), controlBox, actionButton);
        actionBox.setAlignment(Pos.BASELINE_RIGHT);
        // USE_PREF_SIZE again, so the section does not shrink below its preferred width.
        actionBox.setMinWidth(Double.NEGATIVE_INFINITY);
        final var section = new Section(Messages.baselineTabAutoBaselineGroupTitle$, actionBox);
        section.setContentPadding(new Insets(Spacing.scale(1.5), Spacing.scale(2.5), Spacing.scale(2.0), Spacing.scale(2.5)));

        // The help text grows to fill the row beside the section; both get horizontal margins
        // scaled by Spacing.
        final var pane = new StackPane(notesLabel);
        HBox.setHgrow(pane, Priority.ALWAYS);
        HBox.setHgrow(section, Priority.ALWAYS);
        HBox.setMargin(pane, new Insets(0, Spacing.scale(1.0), 0, Spacing.scale(1.0)));
        HBox.setMargin(section, new Insets(0, Spacing.scale(2.0), 0, Spacing.scale(1.0)));
        final var content = new HBox(pane, section);
        content.setAlignment(Pos.CENTER);
        content.setMaxHeight(Double.NEGATIVE_INFINITY);

        setContent(content);

    }


    /**
     * Context and spectrum are read once here; every later computation and saved breakpoint uses
     * this spectrum object.
     */
    private void bindListeners() {

        final var context  = model().context();
        final var spectrum = context.spectrumHolder().spectrum();

        // Passing no file makes the task open a file chooser.
        loadFileButton.setOnAction(event -> {
            context.runTask(new LoadBaselineTask(true,null));
        });

        final var tooltipStyle = "\n    -fx-border-width: 5px;" +
        "\n    -fx-font-size: 14px ;\n" +
        "    -fx-background-radius: 4;\n" +
        "    -fx-border-radius: 4;\n";

        final var loadFileTip = new InfoTooltip("Load baseline from CNX file");
        loadFileTip.setShowDelay(Duration.seconds(2));
        loadFileTip.setStyle(tooltipStyle);
        loadFileButton.setTooltip(loadFileTip);

        // When the automatic baseline is current, a press only resets it; no computation starts
        // and focus is not moved.
        actionButton.setOnAction(event -> {
            if (isAutoBaselineSelected()) {
                resetAutoBaseline();
                return;
            }
            final var type = baselineTypeBox.getValue();
            // Read on the UI thread before the task is queued; the CMX computation uses this
            // captured value.
            final var optionsEnabled = model().context().options().enabled();
            switch (type) {
                case WHITTAKER_SPLINE:
                    context.runTask(new AutoBaselineTask(() -> {
                        // Breakpoint count scales with spectrum size: with 5 in the settings and
                        // 8192 points, 0.004 × 8192 = 32.768 truncates to 32, giving 160. Below
                        // 250 points the factor truncates to 0 and so does the count.
                        final var numBreakPoints = (int) splineSettingsPopup.settingsMap().get("wh_spline.num.bp");
                        final var lambda = (double) splineSettingsPopup.settingsMap().get("wh_spline.lambda");
                        return BaselineCorrection.whittakerBaseline(spectrum, numBreakPoints * (int) (0.004 * spectrum.getSize()), lambda);
                    }));
                    break;
                case BXR_SPLINE:
                    context.runTask(new AutoBaselineTask(() -> {
                        final var numBreakPoints = (int) splineSettingsPopup.settingsMap().get("bxr_spline.num.bp");
                        final var lambda         = (double) splineSettingsPopup.settingsMap().get("bxr_spline.lambda");
                        return BaselineCorrection.bxrBaseline(spectrum, numBreakPoints * (int) (0.004 * spectrum.getSize()), lambda);
                    }));
                    break;
                case CMX_SPLINE:
                    context.runTask(new AutoBaselineTask(() -> {
                        // For CMX, -1 is passed instead of the window count when both the global
                        // PeakOptions flag and the context options are enabled.
                        final var numBreakPoints = (int) splineSettingsPopup.settingsMap().get("spline.num.bp.windows");
                        return BaselineCorrection.cmxSplineBaseline(spectrum, PeakOptions.enabled() && optionsEnabled ? -1 : numBreakPoints);
                    }));
                    break;
                case LINEAR:
                    // Linear is computed directly on the UI thread. When it equals the displayed
                    // baseline, the controls are refreshed first so the button switches to reset;
                    // setBaseline is called in both cases.
                    autoBaseline = BaselineCorrection.linearBaseline(spectrum);
                    if (model().displayedBaseline().equals(autoBaseline))
                        updateControls();
                    model().setBaseline(autoBaseline,true);
                    context.status().showMessage(Messages.baselineTabLinearStatusText$);
                    break;
                case LAST_BASELINE:
                    // With no saved breakpoints the press does nothing.
                    if (!Preferences.isEmpty("platform.baseline.correction.lastused.breakpoints"))
                        context.runTask(new LoadBaselineTask(false, null));
                    break;
                case FROM_FILE:
                    context.runTask(new LoadBaselineTask(true, null));
                    break;
                default:
                    // Reached only for a type not listed above; NONE is never offered by the combo
                    // box.
                    throw new IllegalStateException();
            }

            context.focusTarget().requestFocus();

        });

        // Changing the combo value, also by setValue from a task, fires this. Last-used and
        // from-file start a load; every other type drops any automatic baseline back to the
        // displayed one without computing a new one.
        baselineTypeBox.setOnAction(event -> {

            switch (baselineTypeBox.getValue()) {
                case LAST_BASELINE:
                    updateControls();
                    if (!Preferences.isEmpty("platform.baseline.correction.lastused.breakpoints"))
                        context.runTask(new LoadBaselineTask(false, null));
                    splineSettingsPopup.refresh();
                    break;
                case FROM_FILE:
                    context.runTask(new LoadBaselineTask(true, null));
                    splineSettingsPopup.refresh();
                    break;
                default:
                    resetAutoBaseline();
                    break;
            }

        });

        // The popup opens below the settings button and closes on a second press.
        settingsButton.setOnAction(event -> {

            if (splineSettingsPopup.isShowing())
                splineSettingsPopup.hide();
            else
                splineSettingsPopup.show(settingsButton, Side.BOTTOM, 0, 0);

        });

        final var typeTip = new InfoTooltip("Baseline type");
        typeTip.setShowDelay(Duration.seconds(2));
        typeTip.setStyle(tooltipStyle);
        baselineTypeBox.setTooltip(typeTip);

        final var settingsTip = new InfoTooltip("Baseline settings");
        settingsTip.setShowDelay(Duration.seconds(2));
        settingsTip.setStyle(tooltipStyle);
        settingsButton.setTooltip(settingsTip);

        // Any settings change first resets, which clears autoBaseline so the fired action computes
        // rather than resets. Button.fire does nothing while the action button is disabled, so
        // with the spline settings active no recompute follows.
        mapListener = new MapChangeListener() {
            @Override
            public void onChanged(final Change change) {
                resetAutoBaseline();
                actionButton.fire();
            }
        };
        splineSettingsPopup.settingsMap().addListener(mapListener);

        /*
        When the spectrum is locked, lock the spline settings menu items as well.
         */
        final var theShell = model().context().shell();
        // While the shell is locked every menu item of the popup is disabled, and each is enabled
        // again on unlock.
        valueListener = (observable, oldValue, newValue) -> splineSettingsPopup.getItems().forEach(mi -> mi.setDisable(newValue));
        theShell.state().lockedProperty().addListener(valueListener);

        /*
         * On action, save the current baseline type, settings and breakpoints to the preferences. Last Used Baseline
         * and Baseline From File are no type a baseline is restored with: while one is chosen, what is saved stays.
         */
        actionHandler = event -> {
            // Runs for each action event bubbling to the content. Events from the combo box are
            // skipped, since it fires one on every value change, including those set by load
            // tasks.
            if (event.getTarget() == baselineTypeBox || EnumSet.of(BaselineType.LAST_BASELINE, BaselineType.FROM_FILE).contains(baselineTypeBox.getValue())) return;
            //  Save processor keys
            Preferences.set("processor.baseline.correction.bctype", baselineTypeBox.getValue().key());
            Preferences.set("processor.baseline.correction.bcsettings", BaselineCorrection.formatMap(splineSettingsPopup.settingsSnapshot()));
            // Breakpoints are taken from the model's current baseline at the moment the event
            // arrives.
            Preferences.set("platform.baseline.correction.lastused.breakpoints", BaselineCorrection.formatBreakPoints(model().currentBaseline(), spectrum));
        };
        content().addEventHandler(ActionEvent.ACTION, actionHandler);

        // Accepts drags of CNX files. A drop holding exactly one CNX file loads it: one CNX file
        // plus an image loads the CNX file, while two CNX files show a message instead.
        final FileDragHandler dragHandler = new FileDragHandler(false, FileType.CNX.getExtension()) {

            @Override
            protected void onFiles(final List<Path> files) {
                if (files.stream().filter(FileType.CNX::accepts).count() == 1) {
                    files.stream().filter(FileType.CNX::accepts).findFirst().ifPresent(BaselineCorrectionPane.this::loadBaselineFile);
                } else {
                    context.runTask(new MessageDialog(context, "You can only drag a single CNX file to import a baseline from", "Baseline import"));
                }
            }

        };
        setOnDragOver(dragHandler);
        setOnDragDropped(dragHandler);

    }


    /**
     * Makes the displayed baseline current again, forgets the automatic one, and refreshes the
     * button so it reads find again.
     */
    private void resetAutoBaseline() {

        model().setBaseline(model().displayedBaseline(), true);
        autoBaseline = null;
        updateControls();

    }


    /**
     * Removes the listeners added to objects that outlive this pane: the settings map, the shell's
     * lock property and the content's action handler.
     */
    private void unbindListeners() {

        actionButton.setOnMousePressed(null);
        actionButton.setOnAction(null);
        loadFileButton.setOnAction(null);
        splineSettingsPopup.settingsMap().removeListener(mapListener);
        model().context().shell().state().lockedProperty().removeListener(valueListener);
        /* Remove the preference-saving handler */
        content().removeEventHandler(ActionEvent.ACTION, actionHandler);

    }


    /**
     * Used by the drop handler; the given file skips the chooser.
     */
    private void loadBaselineFile(final Path file) {

        model().context().runTask(new LoadBaselineTask(true, file));

    }


    /**
     * Restores a baseline from one of three sources, chosen by the constructor: fromFile with a
     * null file asks with a chooser, fromFile with a file reads it, and fromFile false reads type,
     * settings and breakpoints from preferences. Each source that yields breakpoints ends in
     * restoreBaseline on the pane's spectrum.
     */
    private final class LoadBaselineTask extends Task {

        private final boolean fromFile;
        private final Path file;

        private LoadBaselineTask(final boolean fromFile, final Path file) {
            super(false, false);
            this.fromFile = fromFile;
            this.file = file;
        }

        @Override
        public void run() {

            super.run();

            final var context  = model().context();
            final var spectrum = context.spectrumHolder().spectrum();

            // NONE stands for no open dialog, so the finally block can close it on every path.
            var       progressDialog = ProgressDialog.NONE;

            try {

                // spec stays null only when breakpoints stays null, so the apply block below never
                // sees a null spec.
                BaselineSpec spec = null;
                String        breakpoints;
                if (fromFile) {

                    Path sourceFile = file;
                    if (file == null) {
                        final var chooser = new FileChooserSpec(context.parentWindow());
                        chooser.setTitle("Select a cnx file with a Previous baseline");
                        chooser.getFilters().add(FileChooserSpec.CNX_FILTER);
                        chooser.setSelectedFilter(FileChooserSpec.CNX_FILTER);
                        // A closed chooser returns null, which marks the task cancelled below.
                        sourceFile = chooser.showOpen(context.shell());
                    }
                    if (sourceFile != null) {
                        progressDialog = ProgressDialog.open("Loading baseline ...", context.shell());
                        // The chosen file is loaded into a separate spectrum; only its first
                        // Baseline region is used.
                        final var altSpectrum = new Spectrum(CnxReader.read(sourceFile));
                        altSpectrum.load(false, true);
                        final var baseline = altSpectrum.regions().stream().filter(region -> region instanceof Baseline).findFirst().orElse(null);
                        progressDialog.close();
                        if (baseline != null) {
                            spec = baseline.spec();
                            final var type = spec.getType();
                            // Combo value changes go through the UI thread; the combo's action
                            // handler then reacts to the new type.
                            UiThread.runLater(() -> BaselineCorrectionPane.this.baselineTypeBox.setValue(type));
                            // Breakpoints are formatted against the file's own spectrum and later
                            // applied to the current one.
                            breakpoints = BaselineCorrection.formatBreakPoints(baseline, altSpectrum);

                        } else {
                            breakpoints = null;
                        }

                    } else {
                        // Marks the task cancelled so no "no baseline found" alert is shown.
                        setCancelled(true);
                        breakpoints = null;
                    }

                } else {

                    Log.info("Using breakpoints stored in Preferences");
                    //  Get saved values from Preferences
                    final var type = BaselineType.fromKey(Preferences.getString("processor.baseline.correction.bctype"));
                    UiThread.runLater(() -> BaselineCorrectionPane.this.baselineTypeBox.setValue(type));
                    // Settings for the saved type are built from the saved settings string by
                    // defaultParameters.
                    final var settings = BaselineCorrection.defaultParameters(type, Preferences.getString("processor.baseline.correction.bcsettings"));
                    breakpoints = Preferences.getString("platform.baseline.correction.lastused.breakpoints");
                    spec = new BaselineSpec(type, settings);
                }

                if (breakpoints != null) {
                    Log.info(RegionParser.header("Calling baselineWithGivenBP"));
                    // A null result means the breakpoints do not fit this spectrum and leads to
                    // the incompatible alert.
                    final var baseline = BaselineCorrection.restoreBaseline(spectrum, spec, breakpoints);
                    if (baseline == null) {
                        Alerts.show(context.shell(), "The previous baseline correction breakpoints just loaded\n" +
                        "cannot be applied to this spectrum. They were most likely\n" +
                        "created for a spectrum with a much different ppm range.", "Incompatible Previous Baseline", true);

                    } else {
                        Log.info(RegionParser.header(" Setting new baseline in model"));
                        Log.info (baseline.spec().getType().toString());
                        Log.info(BaselineCorrection.formatMap(baseline.spec().getParameters()));

                        splineSettingsPopup.refresh();

                        model().setBaseline(baseline, true);
                        context.status().showMessage("Loaded and applied previous breakpoints");
                        //populate whittaker/bxr sliders with the loaded lambda values
                        switch (spec.getType()) {
                            case CMX_SPLINE:

                                break;
                            case WHITTAKER_SPLINE:
                                final var whittaker_lambda = (double) spec.getParameters().get("wh_spline.lambda");
                                splineSettingsPopup.whittakerSlider().setValue(Math.log10(whittaker_lambda));
                                break;

                            case BXR_SPLINE:
                                final var bxr_lambda = (double) spec.getParameters().get("bxr_spline.lambda");
                                splineSettingsPopup.bxrSlider().setValue(Math.log10(bxr_lambda));
                                break;
                        }
                    }

                } else if (fromFile && !isCancelled()) {
                    Alerts.show(context.shell(), "The chosen file does not have any previous Baseline Correction\n" +
                    "effects that can be used.", "No Baseline Correction Found", true);
                }

            } catch (final Throwable throwable) {
                Log.error(throwable);
            } finally {
                progressDialog.close();
            }

        }

    }

    /**
     * Runs one baseline computation while the spectrum holder is locked and a progress dialog is
     * open, then hands the result to the UI thread as the new automatic baseline.
     */
    private final class AutoBaselineTask extends Task {

        private final Callable<Baseline> computation;

        private AutoBaselineTask(final Callable<Baseline> computation) {
            super(false, false);
            this.computation = computation;
        }

        @Override
        public void run() {

            super.run();

            final var context = model().context();
            // A missing spectrum only logs; no lock is taken and nothing is computed.
            if (context.spectrumHolder().spectrum() == null) {
                Log.info("ERROR: no spectrum available to BC!");
            } else {
                var progressDialog = ProgressDialog.NONE;
                try {

                    // Locked under the class name; the finally block unlocks with the same key so
                    // a failed computation still releases the lock.
                    context.spectrumHolder().lock(getClass().getName());

                    progressDialog = ProgressDialog.open(Messages.baselineTabAutoDelayDialogText$, context.shell());

                    final Baseline baseline = computation.call();
                    // If the result equals the displayed baseline, only the controls refresh, so
                    // the button reads reset; otherwise it becomes the model's baseline. A null
                    // result is still stored in autoBaseline but shows no status message.
                    UiThread.runLater(() -> {
                        autoBaseline = baseline;
                        if (model().displayedBaseline().equals(baseline))
                            updateControls();
                        else
                            model().setBaseline(autoBaseline, true);
                        if (baseline != null)
                            context.status().showMessage(Messages.baselineTabSplineStatusText$);
                    });

                } catch (final Throwable throwable) {
                    // Failures are logged; autoBaseline and the model stay unchanged.
                    Log.error("unexpected error in auto baseline:", throwable);
                } finally {
                    context.spectrumHolder().unlock(getClass().getName());
                    progressDialog.close();
                }
            }

        }

    }

}
