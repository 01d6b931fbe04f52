/*
 * Builds and drives a tabbed JavaFX settings form for profiler preferences: graph line visibility
 * and colors, an initial zoom range, compound sets loaded with a file, the recent-file count and
 * document directory, linear concentration fitting options, and automated fitting loop and CPU
 * counts. The constructor creates the controls and layout, then wires each control to
 * updateModifiedState. That method validates the fitting fields and zoom range and compares every
 * control with its stored Preferences value to set the modified flag on the context's
 * ModificationTracker. loadFromPreferences copies stored values into the controls and
 * saveToPreferences writes them back, so a preference key renamed in one of these three methods
 * must be renamed in all of them. The boundColors set is shared with all five color pickers and
 * refilled after each successful comparison.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.application.product.ProductInfo;
import bratenia.ccma.application.settings.ColorChooser;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.application.settings.defaults.ProfilerDefaults;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.peak.ImageLoader;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.ui.color.ColorPickerWrapper;
import bratenia.ccma.common.ui.controls.InfoTooltip;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.common.ui.controls.fields.LabeledTextField;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.common.ui.controls.fields.RangeSlider;
import bratenia.ccma.common.ui.controls.fields.validation.RangeValidator;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.common.ui.components.ValidationPanel.Message;
import bratenia.ccma.profiler.ProfilerStrings;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.ProjectContext;
import bratenia.ccma.profiler.SettingsCategory;
import bratenia.ccma.profiler.state.ModificationTracker;
import bratenia.utils.CpuInfo;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * @brief Settings pane for the profiler preferences.
 */
final class ProfilerSettingsPane extends SettingsPane {

    /**
     * Each visibility checkbox is paired with a color picker in the same grid row built in
     * buildLayout; the checkbox state is stored under a "profiler.show.*" key and the color under
     * a "profiler.color.*" key.
     */
    private final CheckBox showSpectrumCheckBox = new CheckBox(ProfilerStrings.profilerSpectrumCheckboxText$);
    private final ColorPickerWrapper spectrumColorPicker = new SettingsPane.ColorPickerField();

    private final CheckBox showSumLineCheckBox = new CheckBox(ProfilerStrings.profilerSumlineCheckbox$);
    private final ColorPickerWrapper sumLineColorPicker = new SettingsPane.ColorPickerField();

    private final CheckBox showSubLineCheckBox = new CheckBox(ProfilerStrings.profilerSublineCheckbox$);
    private final ColorPickerWrapper subLineColorPicker = new SettingsPane.ColorPickerField();

    /**
     * These two pickers have no checkbox; only their colors are stored, under
     * "profiler.color.selectline" and "profiler.color.overlaylines".
     */
    private final ColorPickerWrapper selectLineColorPicker = new SettingsPane.ColorPickerField();
    private final ColorPickerWrapper overlayLineColorPicker = new SettingsPane.ColorPickerField();

    /**
     * Holds the five tabs built in buildLayout; clearTabs empties it again.
     */
    private final TabPane tabPane = new TabPane();

    /** A group used to track used colors */
    private final ObservableSet<Color> boundColors = FXCollections.observableSet(new HashSet<>());

    /**
     * Not final, unlike the other controls; clearTabs disposes it, and it supplies both the
     * use-standard flag and the directory path that saveToPreferences and updateModifiedState
     * read.
     */
    private DocumentDirectoryPane documentDirPicker = new DocumentDirectoryPane();
    /**
     * The label text is formatted with the PPM unit symbol substituted into the localized string.
     */
    private final CheckBox useZoomCheckBox = new CheckBox(BatchLabels.printf(ProfilerStrings.profilerUseZoomCheckboxText$, Unit.PPM.getSymbol()));
    /**
     * Assigned in the constructor rather than at declaration; its disabled state is bound there to
     * the zoom checkbox, so it is disabled whenever that checkbox is cleared.
     */
    private final RangeSlider zoomRangeSlider;

    /**
     * loadFromPreferences forces stored counts outside 1..10 to 5 before selecting one here.
     */
    private final SettingsPane.CountComboBox recentFileCountBox = new SettingsPane.CountComboBox();

    /**
     * Stored under the "profiler.cspanel.autoselect.*" keys and shown on the compound sets tab.
     */
    private final CheckBox refCompoundCheckBox = new CheckBox(ProfilerStrings.profilerRefCompoundLoadingLabel$);
    private final CheckBox customCompoundCheckBox = new CheckBox(ProfilerStrings.profilerCustomCompoundLoadingLabel$);

    /**
     * Once buildLayout puts both in one ToggleGroup, selecting one deselects the other; only
     * whether unconstrainedRadio is selected is stored, so useRadio's state follows from that
     * flag.
     */
    private final RadioButton unconstrainedRadio = new RadioButton(BatchLabels.unconstrainedLabel$);
    private final RadioButton useRadio = new RadioButton(BatchLabels.useLabel$);

    /**
     * Created in buildLayout, not at declaration, so they stay null until the constructor has
     * called buildLayout; a method touching them earlier would throw NullPointerException.
     */
    private NumberField resolutionField;
    private NumberField penaltyField;
    private NumberField potConcMultiplierField;
    private LabeledTextField excludedRegionsField;

    /**
     * Also created in buildLayout, where they start at 15, 15 and 2 until loadFromPreferences
     * replaces those values.
     */
    private NumberField monteCarloLoopsField;
    private NumberField snappingLoopsField;
    private NumberField monteCarloCpusField;

    /**
     * Kept in fields so unregisterListeners can remove the exact instances registerListeners
     * added; a freshly created lambda would not match the registered one and would remove nothing.
     */
    private ChangeListener<String> valueChangeListener;
    private InvalidationListener invalidationListener;
    private ColorChooser settingsListener;

    /**
     * @brief Creates the pane for the given context.
     */
    ProfilerSettingsPane( ProjectContext projectContext ) {
        // Java requires the super call first, so the null check can only run after the superclass
        // constructor has already received the context.
        super(projectContext, SettingsCategory.PROFILER);
        Preconditions.checkNotNull(projectContext);
        // Must be assigned before the disable binding below and before buildLayout, which both use
        // the slider.
        zoomRangeSlider = new RangeSlider(AppConfig.FULL_RANGE, 0.01);
        
        // Manage color tracking
        Bindings.bindContent(spectrumColorPicker.getPicker().getUsedColors(), boundColors);
        // Together with the line above, all five pickers get a content binding to the same
        // boundColors set, so each picker's used-colors collection follows every clear and add
        // that updateModifiedState makes on it.
        Bindings.bindContent(sumLineColorPicker.getPicker().getUsedColors(), boundColors);
        Bindings.bindContent(subLineColorPicker.getPicker().getUsedColors(), boundColors);
        Bindings.bindContent(selectLineColorPicker.getPicker().getUsedColors(), boundColors);
        Bindings.bindContent(overlayLineColorPicker.getPicker().getUsedColors(), boundColors);
        
        // Enable or disable the range slider depending on "use zoom" checkbox
        zoomRangeSlider.disableProperty().bind(Bindings.not(useZoomCheckBox.selectedProperty()));
        
        // buildLayout must run before registerListeners because it creates the number and text
        // fields that registerListeners attaches listeners to; swapping the two calls would throw
        // NullPointerException. No values are read from Preferences here.
        buildLayout();
        registerListeners();
    }

    /**
     * @see SettingsPane
     */
    @Override
    public void saveToPreferences() {
        // Listeners are detached first so that writing the watched color keys below cannot call
        // back into loadFromPreferences part-way through saving; this method does not register
        // them again.
        unregisterListeners();

        Preferences.set("profiler.show.specline", showSpectrumCheckBox.isSelected());
        Preferences.set("profiler.show.sumline", showSumLineCheckBox.isSelected());
        Preferences.set("profiler.show.subline", showSubLineCheckBox.isSelected());
        // Colors are written as the pickers' Color objects and read back in loadFromPreferences
        // with Preferences.getColor.
        Preferences.set("profiler.color.spectrum", spectrumColorPicker.getPicker().getColor());
        Preferences.set("profiler.color.sumline", sumLineColorPicker.getPicker().getColor());
        Preferences.set("profiler.color.subline", subLineColorPicker.getPicker().getColor());
        Preferences.set("profiler.color.selectline", selectLineColorPicker.getPicker().getColor());
        Preferences.set("profiler.color.overlaylines", overlayLineColorPicker.getPicker().getColor());
        
        boolean useZoom = useZoomCheckBox.isSelected();
        Preferences.set("profiler.initial.zoom.enabled", useZoom);

        // Checked only when the JVM runs with assertions enabled.
        assert( zoomRangeSlider.hasRange() );
        Range range = zoomRangeSlider.getValue();
        double rangeLeft = range.getLeft();
        double rangeRight = range.getRight();
        // The bounds are written only while zoom is enabled; for example with 0..10 stored,
        // clearing zoom and moving the slider to 2..5 leaves 0..10 stored, and that is what
        // loadFromPreferences shows next time.
        if( useZoom ) {
            Preferences.set("profiler.initial.zoom.left", rangeLeft );
            Preferences.set("profiler.initial.zoom.right", rangeRight );
        }

        // Panel loading preferences
        Preferences.set("profiler.cspanel.autoselect.reference", refCompoundCheckBox.isSelected());
        Preferences.set("profiler.cspanel.autoselect.custom", customCompoundCheckBox.isSelected());
        
        // File panel preferences
        Preferences.set("profiler.recentfile.count", recentFileCountBox.getValue().intValue());
        boolean useStandardDocDir = documentDirPicker.useStandardProperty().get();
        Preferences.set("profiler.documentdir.use.standard", useStandardDocDir);
        // The path is turned into a string unconditionally, so directoryProperty must hold a
        // non-null Path here.
        String documentDir= documentDirPicker.directoryProperty().get().toString();
        // The directory is stored only when the standard directory is in use; otherwise the
        // previously stored path stays unchanged.
        if ( useStandardDocDir ) {
            Preferences.set("profiler.documentdir.standard", documentDir);
        }

        // Penalty and multiplier are read back with getDouble and resolution with getInt, matching
        // the comparisons in updateModifiedState.
        Preferences.set("profiler.conclinearfit.penalty",penaltyField.getValue());
        Preferences.set("profiler.conclinearfit.potconcmultiplier",potConcMultiplierField.getValue());
        Preferences.set("profiler.conclinearfit.resolution",resolutionField.getValue());
        // useRadio is not stored; its state is the opposite of this flag through the ToggleGroup.
        Preferences.set("profiler.conclinearfit.unconstrained",unconstrainedRadio.isSelected());
        Preferences.set("profiler.conclinearfit.excludedregions",excludedRegionsField.getText());
        
        // The CPU field's range was limited in buildLayout to the smaller of the product's CPU
        // limit and the machine's processor count.
        Preferences.set("profiler.autofit.montecarloloops",monteCarloLoopsField.getValue());
        Preferences.set("profiler.autofit.snappingloops",snappingLoopsField.getValue());
        Preferences.set("profiler.autofit.montecarloncpus",monteCarloCpusField.getValue());
    }

    /**
     * @see SettingsPane
     */
    @Override
    public void clearTabs() {
        // Listeners are removed and the directory picker disposed before the tabs are torn down;
        // the tabs are not rebuilt here.
        unregisterListeners();
        documentDirPicker.dispose();
        for ( Tab tab : tabPane.getTabs() ) {
            // Each tab's content parent is made visible before the content is detached with
            // setContent(null).
            tab.getContent().getParent().setVisible(true);
            tab.setContent(null);
        }
        // After this the tab pane is empty; buildLayout, called from the constructor, is the only
        // code here that adds tabs.
        tabPane.getTabs().clear();
    }

    /**
     * @see SettingsPane
     */
    @Override
    protected void loadFromPreferences() {
        // Values are put into the controls as stored; only the recent-file count and the document
        // directory are corrected, and updateModifiedState runs once at the end.
        showSpectrumCheckBox.setSelected(Preferences.getBoolean("profiler.show.specline"));
        showSumLineCheckBox.setSelected(Preferences.getBoolean("profiler.show.sumline"));
        showSubLineCheckBox.setSelected(Preferences.getBoolean("profiler.show.subline"));
        
        spectrumColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.spectrum"));
        sumLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.sumline"));
        subLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.subline"));
        selectLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.selectline"));
        overlayLineColorPicker.getPicker().setColor(Preferences.getColor("profiler.color.overlaylines"));

        useZoomCheckBox.setSelected(Preferences.getBoolean("profiler.initial.zoom.enabled"));
        double left = Preferences.getDouble("profiler.initial.zoom.left");
        double right = Preferences.getDouble("profiler.initial.zoom.right");
        // The range is set from the stored bounds even when zoom is disabled, so the greyed-out
        // slider still shows the last saved bounds.
        zoomRangeSlider.setValue(new Range(left, right));

        int recentFileCount= Preferences.getInt("profiler.recentfile.count");
        // Counts outside 1..10 fall back to 5: a stored 0 or 12 shows 5, a stored 7 shows 7.
        // updateModifiedState compares the box with the raw stored value, so a stored 12 then
        // reads as modified.
        if( recentFileCount > 10 || recentFileCount < 1) {
            recentFileCount = 5;
        }
        recentFileCountBox.setValue(recentFileCount);

        documentDirPicker.useStandardProperty().set(Preferences.getBoolean("profiler.documentdir.use.standard"));
        Path standardDocDir = Paths.get(Preferences.getString("profiler.documentdir.standard"));
        // Defend against an invalid standard doc directory
        if ( !Files.isDirectory(standardDocDir) ) {
            // Any path that is not an existing directory, such as a deleted folder or a regular
            // file, is replaced by the default; the default itself is not checked.
            standardDocDir = Paths.get(ProfilerDefaults.DEFAULT_STANDARD_DOCDIR);
        }
        // The directory is set whether or not the use-standard flag above is set.
        documentDirPicker.directoryProperty().set(standardDocDir);

        refCompoundCheckBox.setSelected(Preferences.getBoolean("profiler.cspanel.autoselect.reference"));
        customCompoundCheckBox.setSelected(Preferences.getBoolean("profiler.cspanel.autoselect.custom"));
        
        boolean isUnconstrained = Preferences.getBoolean("profiler.conclinearfit.unconstrained");
        // Setting one radio is enough because the ToggleGroup clears the other.
        if (isUnconstrained ) {
            unconstrainedRadio.setSelected(true);
        } else {
            useRadio.setSelected(true);
        }
        
        // Resolution and the loop and CPU fields are read as ints, penalty and multiplier as
        // doubles, the same types updateModifiedState compares against.
        resolutionField.setValue(Preferences.getInt("profiler.conclinearfit.resolution"));
        penaltyField.setValue(Preferences.getDouble("profiler.conclinearfit.penalty"));
        potConcMultiplierField.setValue(Preferences.getDouble("profiler.conclinearfit.potconcmultiplier"));
        excludedRegionsField.setText(Preferences.getString("profiler.conclinearfit.excludedregions"));
        
        snappingLoopsField.setValue(Preferences.getInt("profiler.autofit.snappingloops"));
        monteCarloLoopsField.setValue(Preferences.getInt("profiler.autofit.montecarloloops"));
        monteCarloCpusField.setValue(Preferences.getInt("profiler.autofit.montecarloncpus"));

        // Recomputed once after all controls are filled, so the modified flag and color set
        // reflect the loaded values; a value corrected above, such as an out-of-range recent-file
        // count, can make the pane read as modified straight after loading.
        updateModifiedState();
    }

    /**
     * @brief Constructs the panel layout.
     */
    private void buildLayout() {
        // Inline CSS shared by every InfoTooltip below through setStyle, giving them the same
        // border width, font size and corner radii.
        String infoData="\n    -fx-border-width: 5px;"+
                        "\n    -fx-font-size: 12px ;"+
                        "\n    -fx-background-radius: 4;"+
                        "\n    -fx-border-radius: 4;\n";
        // Column 0 holds each visibility checkbox and column 1 its color picker, one row per line
        // type.
        GridPane spectrumdPane = new GridPane();
        spectrumdPane.setHgap(Spacing.scale(0.75));
        spectrumdPane.setVgap(Spacing.scale(1D));
        spectrumdPane.setAlignment(Pos.BASELINE_LEFT);
        spectrumdPane.add(showSpectrumCheckBox, 0, 0);
        spectrumdPane.add(spectrumColorPicker, 1, 0);
        spectrumdPane.add(showSumLineCheckBox, 0, 1);
        spectrumdPane.add(sumLineColorPicker, 1, 1);
        spectrumdPane.add(showSubLineCheckBox, 0, 2);
        spectrumdPane.add(subLineColorPicker, 1, 2);

        GridPane linePane = new GridPane();
        linePane.setHgap(Spacing.scale(0.75));
        linePane.setVgap(Spacing.scale(1D));
        linePane.setAlignment(Pos.BASELINE_LEFT);
        linePane.add(new Label( ProfilerStrings.profilerSelectionLineLabel$), 0, 0);
        linePane.add(selectLineColorPicker, 1, 0);
        linePane.add(new Label( ProfilerStrings.profilerOverlayLinesLabel$), 0, 1);
        linePane.add(overlayLineColorPicker, 1, 1);
        
        // Both grids grow horizontally, so the extra width of the row is shared between them.
        HBox topGrid = new HBox(spectrumdPane, linePane);
        HBox.setHgrow(spectrumdPane, Priority.ALWAYS);
        HBox.setHgrow(linePane, Priority.ALWAYS);
        
        // The slider's disabled state comes from the constructor's binding, not from this layout.
        HBox zoomPane = new HBox(Spacing.scale(1D),useZoomCheckBox, zoomRangeSlider);
        zoomPane.setAlignment(Pos.BASELINE_LEFT);
        VBox graphPanel = new VBox(Spacing.scale(2D), topGrid, zoomPane);

        // Label and combo box are each wrapped in a StackPane with baseline-left alignment before
        // going into the row.
        StackPane recentFilesLabelPane = new StackPane( new Label(ProfilerStrings.profilerRecentFilesLabelText$));
        recentFilesLabelPane.setAlignment(Pos.BASELINE_LEFT);
        StackPane recentFilesCountPane=new StackPane(recentFileCountBox);
        recentFilesCountPane.setAlignment(Pos.BASELINE_LEFT);
        HBox recentFilesPane = new HBox( Spacing.scale(2D), recentFilesLabelPane, recentFilesCountPane);
        recentFilesPane.setAlignment(Pos.BASELINE_LEFT);
        VBox filePanel = new VBox( Spacing.scale(1D), recentFilesPane, documentDirPicker);

        // The two labels sit above and below the two checkboxes, separated from them by margins of
        // one and two spacing units.
        Label lblComponentSets= new Label("Compounds sets that will be automatically loaded upon opening a CNX file:");
        Label lblNote= new Label("Turning off these options will only load the profiled compounds and will reduce loading time ");
        VBox compoundDefaultsPanel = new VBox(Spacing.scale(1D),lblComponentSets,refCompoundCheckBox,customCompoundCheckBox,lblNote);
        VBox.setMargin(lblComponentSets, new Insets(0,0,Spacing.scale(1D),0));
        VBox.setMargin(lblNote, new Insets(Spacing.scale(2D),0,0,0));
        

        // One help image is loaded once and reused; each label below gets its own ImageView over
        // it, since a JavaFX node can have only one parent in the scene graph.
        Image helpIcon=ImageLoader.load("/graphics/icons/common/24x24/help.png"); 

        // Starts with an empty array of ranges and Range.DEFAULT; its text is what
        // saveToPreferences stores and updateModifiedState compares.
        excludedRegionsField = new LabeledTextField(new Range[0],Range.DEFAULT);
        final Tooltip excludedRegionsTooltip = new InfoTooltip();
        excludedRegionsTooltip.setText(BatchLabels.inclusionRegionToolTipLabel$);
        excludedRegionsTooltip.setStyle(infoData);
        excludedRegionsField.setHelp(helpIcon,excludedRegionsTooltip);
        // Each field is built from a NumericRange whose first two arguments are 1 and 20 for the
        // multiplier and 1 and 64 for penalty and resolution; while a field reports itself
        // invalid, updateModifiedState skips the modified check.
        NumericRange potConcMultiplierRange=NumericRange.of(1D, 20.0D, 1, 1);
        potConcMultiplierField = new NumberField(potConcMultiplierRange);
        potConcMultiplierField.setAlignment(Pos.CENTER);
        NumericRange penaltyRange=NumericRange.of(1D, 64D, 1, 1);
        penaltyField = new NumberField(penaltyRange);
        NumericRange resolutionRange=NumericRange.of(1, 64);
        resolutionField = new NumberField(resolutionRange);
        // The use radio shares a row with the multiplier field and a trailing label, so the field
        // reads as part of that choice.
        HBox hb0 = new HBox(Spacing.scale(.1D),useRadio, potConcMultiplierField, new Label(" times the maximal potential concentrations"));
        hb0.setAlignment(Pos.BASELINE_LEFT);
        // Resolution and penalty labels carry the help icon as their graphic and show a styled
        // tooltip, while the other fields attach theirs through setHelp.
        Label resolutionLabel=new Label(BatchLabels.binSizeLabel$);
        resolutionLabel.setGraphic(new ImageView(helpIcon));
        Tooltip resolutionTooltip = new InfoTooltip(BatchLabels.resolutionToolTip$);
        resolutionTooltip.setStyle(infoData);
        resolutionLabel.setTooltip(resolutionTooltip);
        
        VBox excludedPanel= new VBox(Spacing.scale(0.5D), new Label(BatchLabels.excludedRegionsLabel$), excludedRegionsField);         
        HBox resolutionPanel= new HBox(Spacing.scale(0.5D), resolutionLabel, resolutionField );
        resolutionPanel.setAlignment(Pos.CENTER_LEFT);
        Label penaltyLabel=new Label(BatchLabels.overfittingPenaltyLabel$);
        penaltyLabel.setGraphic(new ImageView(helpIcon));
        Tooltip penaltyTooltip = new InfoTooltip(BatchLabels.penaltyTooltipLabel$);
        penaltyTooltip.setStyle(infoData);
        penaltyLabel.setTooltip(penaltyTooltip);
        HBox penaltyPanel= new HBox(Spacing.scale(0.5D), penaltyLabel, penaltyField );
        penaltyPanel.setAlignment(Pos.CENTER_LEFT);
        Label concLabel=new Label(BatchLabels.concOptionsLabel$);
        Label concDefaultLabel=new Label(ProfilerStrings.linearFittingDefaultOptionsLabel$);
        // Children appear top to bottom in this order; the margins below indent the two radio rows
        // by two spacing units and separate the groups.
        VBox concPanel = new VBox(Spacing.scale(1D), concDefaultLabel,excludedPanel, resolutionPanel, penaltyPanel, concLabel, unconstrainedRadio, hb0);
        VBox.setMargin(excludedPanel, new Insets(0,0,Spacing.scale(1D),0));         
        VBox.setMargin(concLabel, new Insets(Spacing.scale(2D),0,0,0));  
        VBox.setMargin( unconstrainedRadio, new Insets(0,0,0,Spacing.scale(2D)));
        VBox.setMargin( hb0, new Insets(0,0,0,Spacing.scale(2D)));
        VBox.setMargin(concDefaultLabel, new Insets(0,0,Spacing.scale(2D),0));  
        
        // Putting both radios in one ToggleGroup makes them mutually exclusive; the group stays
        // reachable through the radios even though the variable is local.
        final ToggleGroup concGroup = new ToggleGroup();
        concGroup.getToggles().addAll( unconstrainedRadio, useRadio );

        // Both loop counts accept 1 up to Integer.MAX_VALUE.
        NumericRange lstsqRange=NumericRange.of(1, Integer.MAX_VALUE);
        monteCarloLoopsField = new NumberField(lstsqRange);
        NumericRange snappingLoopsRange=NumericRange.of(1, Integer.MAX_VALUE);
        snappingLoopsField = new NumberField(snappingLoopsRange);
        // The CPU maximum is the smaller of the product limit and the processor count: a limit of
        // 8 on a 16-processor machine gives 8, on a 4-processor machine 4.
        NumericRange cpusRange=NumericRange.of(1,Math.min(ProductInfo.getInstance().getMaxCpuCount(),CpuInfo.getProcessorCount()));
        monteCarloCpusField= new NumberField(cpusRange);

        final Tooltip tooltip1 = new InfoTooltip();
        tooltip1.setStyle(infoData);
        tooltip1.setText(BatchLabels.monteCarloTooltip$);
        final Tooltip tooltip2 = new InfoTooltip();
        tooltip2.setText(BatchLabels.internalRoundTooltip$);
        tooltip2.setStyle(infoData);
        final Tooltip tooltip3 = new InfoTooltip();
        tooltip3.setText(BatchLabels.cpuTooltip$);
        tooltip3.setStyle(infoData);
        // These starting values and column widths hold until loadFromPreferences sets the stored
        // values.
        monteCarloLoopsField.setValue(15);
        monteCarloLoopsField.setPrefColumnCount(3);
        monteCarloLoopsField.setHelp(helpIcon,tooltip1);
        snappingLoopsField.setValue(15);
        snappingLoopsField.setPrefColumnCount(3);
        snappingLoopsField.setHelp(helpIcon,tooltip2);
        monteCarloCpusField.setValue(2);
        monteCarloCpusField.setPrefColumnCount(3);
        monteCarloCpusField.setHelp(helpIcon,tooltip3);
       
        Label snappingLabel=new Label(BatchLabels.internalRoundLabel$);
        Label lstsqLabel=new Label(BatchLabels.monteCarloLabel$);
        Label ncpusLabel=new Label(BatchLabels.cpuLabel$);
        Label automatedDefaultLabel=new Label(ProfilerStrings.automatedfittingDefaultOptionsLabel$);
        
        // Row 0 holds snapping loops, row 1 Monte Carlo loops and row 2 CPUs, labels in column 0
        // and fields in column 1.
        GridPane autoPane = new GridPane();
        autoPane.setHgap(Spacing.scale(2.5D));
        autoPane.setVgap(Spacing.scale(1D));
        autoPane.add(snappingLabel, 0, 0);
        autoPane.add(snappingLoopsField, 1, 0);
        autoPane.add(lstsqLabel, 0, 1);
        autoPane.add(monteCarloLoopsField, 1, 1);
        autoPane.add(ncpusLabel, 0, 2);
        autoPane.add(monteCarloCpusField, 1, 2);
        
        VBox automatedPanel= new VBox(Spacing.scale(2D), automatedDefaultLabel,autoPane);         
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the panel's maximum
        // width is held to its preferred width instead of stretching across the tab.
        automatedPanel.setMaxWidth(Double.NEGATIVE_INFINITY);
        automatedPanel.setAlignment(Pos.CENTER_LEFT);
        
        // Tabs cannot be closed by the user, so all five stay until clearTabs removes them.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("floating");

        // The first three panels are wrapped in new VBoxes and the last two already are VBoxes,
        // which the padding loop below relies on.
        final Tab graphTab = new Tab(ProfilerStrings.profilerGraphPanelTitle$, new VBox(graphPanel));
        final Tab componentSetsTab = new Tab(" Default Compound Sets ", new VBox(compoundDefaultsPanel));
        final Tab fileTab = new Tab(ProfilerStrings.profilerFilePanelTitle$, new VBox(filePanel));
        final Tab concTab = new Tab( "   Concentration Fitting  ", concPanel);
        final Tab automatedTab = new Tab( "   Automated Fitting  ", automatedPanel);

        tabPane.getTabs().add(graphTab);
        tabPane.getTabs().add(componentSetsTab);
        tabPane.getTabs().add(fileTab);
        tabPane.getTabs().add(concTab);
        tabPane.getTabs().add(automatedTab);

        Insets padding = new Insets(Spacing.scale(3D), Spacing.scale(3D), Spacing.scale(3D), Spacing.scale(3D));
        // The cast throws ClassCastException for any tab whose content is not a VBox, so a new tab
        // must use a VBox as content; all tabs share the same Insets object.
        for ( Tab tab : tabPane.getTabs() ) {
            VBox vbox = (VBox) tab.getContent();
            vbox.setPadding(padding);
        }

        // The tab pane is added to this pane's children.
        getChildren().addAll(tabPane);
    }

    /**
     * @brief Updates the modified state for tracking and saving purposes.
     */
    private void updateModifiedState() {

        // Fetched from the context on each call, so the tracker and project are those current when
        // the change happens.
        ModificationTracker modifiedState = getContext().getModificationTracker();

        Project project = getContext().getProject();

        boolean isValid = true;
        boolean rangeChanged = false;

        // With no project open the validation block is skipped, isValid stays true and
        // rangeChanged stays false, so the comparison counts the zoom bounds as unchanged.
        boolean hasProject = (project != null);

        // Validation only runs while a project is open
        if ( hasProject ) {

            RangeValidator validator = zoomRangeSlider.getValidation();

            final String CLASS_NAME = getClass().getSimpleName();
            // The pane is marked invalid under its simple class name up front, and the mark is
            // cleared only in the final else, so any failing check leaves it set.
            modifiedState.setInvalid(true, CLASS_NAME);


            // Checks run in this fixed order and stop at the first failure, so only one error
            // message is shown: if both resolution and the CPU count are invalid, only the
            // resolution message appears until it is corrected.
            if ( !resolutionField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(resolutionField.getErrorMessage(false),MessageType.ERR));
            } else if ( !penaltyField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(penaltyField.getErrorMessage(false),MessageType.ERR));
            } else if ( !excludedRegionsField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(excludedRegionsField.getErrorMessage(false),MessageType.ERR));
            } else if ( !potConcMultiplierField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(potConcMultiplierField.getErrorMessage(false),MessageType.ERR));
            } else if ( !snappingLoopsField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(snappingLoopsField.getErrorMessage(false),MessageType.ERR));
            } else if ( !monteCarloCpusField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(monteCarloCpusField.getErrorMessage(false),MessageType.ERR));
            } else if ( !monteCarloLoopsField.isValid()) {
                isValid=false;
                modifiedState.setMessage(new Message(monteCarloLoopsField.getErrorMessage(false),MessageType.ERR));
            } else if ( !validator.isValid() ) {
                isValid = false;
                String msg = zoomRangeSlider.getErrorMessage(false);
                modifiedState.setMessage(new Message(msg, MessageType.ERR));
            } else {

                // Reached only when every field and the zoom range pass their checks.
                modifiedState.setMessage(null);
                modifiedState.setInvalid(false, CLASS_NAME);

                Range range = zoomRangeSlider.getValue();
                double rangeLeft = range.getLeft();
                double rangeRight = range.getRight();
                double savedLeft = Preferences.getDouble("profiler.initial.zoom.left");
                double savedRight = Preferences.getDouble("profiler.initial.zoom.right");
                // Bounds are compared with exact double equality: a stored left of 0.5 against a
                // slider left of 0.5000001 counts as a change.
                boolean leftChanged = ( rangeLeft != savedLeft );
                boolean rightChanged = ( rangeRight != savedRight );
                if( leftChanged || rightChanged ) {
                    rangeChanged = true;
                }
            }
        }

        // An invalid form returns here, leaving the modified flag and the color set from the
        // previous call in place.
        if ( !isValid ) {
            return;
        }

        // The non-short-circuit & evaluates every comparison even after a mismatch, and the result
        // is true only when all match. Zoom bounds count only when zoom is enabled and the
        // directory path only when the standard directory is used: with the standard directory
        // off, choosing another folder still leaves the pane unmodified. Each getValue here must
        // be non-null for intValue or doubleValue to succeed.
        boolean isUnchanged =
                showSpectrumCheckBox.isSelected() == Preferences.getBoolean("profiler.show.specline") &
                showSumLineCheckBox.isSelected() == Preferences.getBoolean("profiler.show.sumline") &
                showSubLineCheckBox.isSelected() == Preferences.getBoolean("profiler.show.subline") &
                spectrumColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.spectrum")) &
                sumLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.sumline")) &
                subLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.subline")) &
                selectLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.selectline")) &
                overlayLineColorPicker.getPicker().getColor().equals(Preferences.getColor("profiler.color.overlaylines")) &
                useZoomCheckBox.isSelected() == Preferences.getBoolean("profiler.initial.zoom.enabled") &
                ( !useZoomCheckBox.isSelected() || rangeChanged == false ) &
                recentFileCountBox.getValue().intValue() == Preferences.getInt("profiler.recentfile.count") &
                documentDirPicker.useStandardProperty().get() == Preferences.getBoolean("profiler.documentdir.use.standard") &
                ( !documentDirPicker.useStandardProperty().get() || documentDirPicker.directoryProperty().get().toString().equals(Preferences.getString("profiler.documentdir.standard"))) &
                refCompoundCheckBox.isSelected() == Preferences.getBoolean("profiler.cspanel.autoselect.reference") &
                customCompoundCheckBox.isSelected() == Preferences.getBoolean("profiler.cspanel.autoselect.custom") &
                unconstrainedRadio.isSelected() == Preferences.getBoolean("profiler.conclinearfit.unconstrained") &
                penaltyField.getValue().doubleValue() == Preferences.getDouble("profiler.conclinearfit.penalty") &
                potConcMultiplierField.getValue().doubleValue() == Preferences.getDouble("profiler.conclinearfit.potconcmultiplier") &
                resolutionField.getValue().intValue() == Preferences.getInt("profiler.conclinearfit.resolution") &
                excludedRegionsField.getText().equals( Preferences.getString("profiler.conclinearfit.excludedregions")) &
                snappingLoopsField.getValue().intValue() == Preferences.getInt("profiler.autofit.snappingloops") &
                monteCarloLoopsField.getValue().intValue() == Preferences.getInt("profiler.autofit.montecarloloops") &
                monteCarloCpusField.getValue().intValue() == Preferences.getInt("profiler.autofit.montecarloncpus");

        // The modified flag is keyed by the category's string name, while setInvalid above uses
        // the class name.
        modifiedState.setModified(!isUnchanged, SettingsCategory.PROFILER.toString());

        // Update the binding groups
        boundColors.clear();
        // Clearing and re-adding the five current colors pushes the change through the content
        // bindings to every picker; as a set it collapses duplicates, so two pickers both set to
        // the same color leave four entries.
        boundColors.add(spectrumColorPicker.getPicker().getColor());
        boundColors.add(sumLineColorPicker.getPicker().getColor());
        boundColors.add(selectLineColorPicker.getPicker().getColor());
        boundColors.add(subLineColorPicker.getPicker().getColor());
        boundColors.add(overlayLineColorPicker.getPicker().getColor());

    }

    /**
     * @brief Register all relevant listeners.
     */
    private void registerListeners() {

        // One handler instance serves every action-based control, so each user action reruns the
        // full validation and comparison.
        ActionHandler actionHandler = event -> updateModifiedState();

        showSpectrumCheckBox.setOnAction(actionHandler);
        showSumLineCheckBox.setOnAction(actionHandler);
        showSubLineCheckBox.setOnAction(actionHandler);

        useZoomCheckBox.setOnAction(actionHandler);
        spectrumColorPicker.getPicker().setOnAction(actionHandler);
        sumLineColorPicker.getPicker().setOnAction(actionHandler);
        subLineColorPicker.getPicker().setOnAction(actionHandler);
        selectLineColorPicker.getPicker().setOnAction(actionHandler);
        overlayLineColorPicker.getPicker().setOnAction(actionHandler);
        recentFileCountBox.setOnAction(actionHandler);
        zoomRangeSlider.setOnAction(actionHandler);
        refCompoundCheckBox.setOnAction(actionHandler);
        customCompoundCheckBox.setOnAction(actionHandler);
        
        unconstrainedRadio.setOnAction(actionHandler);
        useRadio.setOnAction(actionHandler);

        // Text listeners fire on each change of a field's text, so validation runs as the user
        // types rather than only when focus leaves.
        valueChangeListener = ( base, oldValue, newValue ) -> { updateModifiedState(); };
        zoomRangeSlider.rangeTextProperty().addListener( valueChangeListener );
        resolutionField.textProperty().addListener( valueChangeListener );
        penaltyField.textProperty().addListener( valueChangeListener );
        potConcMultiplierField.textProperty().addListener( valueChangeListener );
        excludedRegionsField.textProperty().addListener( valueChangeListener );
        monteCarloLoopsField.textProperty().addListener( valueChangeListener );
        snappingLoopsField.textProperty().addListener( valueChangeListener );
        monteCarloCpusField.textProperty().addListener( valueChangeListener );

        // The directory picker exposes properties rather than actions, so invalidation listeners
        // watch its flag and path.
        invalidationListener = ( change ) -> { updateModifiedState(); };
        documentDirPicker.useStandardProperty().addListener( invalidationListener );
        documentDirPicker.directoryProperty().addListener( invalidationListener );

        // A change to any of the three watched color keys reloads every control from Preferences,
        // replacing unsaved edits; the selection and overlay color keys are not watched.
        settingsListener = ( change ) -> { loadFromPreferences(); };
        Preferences.addListener( settingsListener,
                    "profiler.color.spectrum",
                    "profiler.color.subline",
                    "profiler.color.sumline" );

    }

    /**
     * @brief Unregisters all relevant listeners.
     */
    private void unregisterListeners() {
        // Each setOnAction(null) replaces the single handler that registerListeners set on that
        // control.
        showSpectrumCheckBox.setOnAction(null);
        showSumLineCheckBox.setOnAction(null);
        showSubLineCheckBox.setOnAction(null);

        useZoomCheckBox.setOnAction(null);
        spectrumColorPicker.getPicker().setOnAction(null);
        sumLineColorPicker.getPicker().setOnAction(null);
        subLineColorPicker.getPicker().setOnAction(null);
        selectLineColorPicker.getPicker().setOnAction(null);
        overlayLineColorPicker.getPicker().setOnAction(null);
        recentFileCountBox.setOnAction(null);
        zoomRangeSlider.setOnAction(null);
        refCompoundCheckBox.setOnAction(null);
        customCompoundCheckBox.setOnAction(null);

        unconstrainedRadio.setOnAction(null);
        useRadio.setOnAction(null);

        // Every control given a listener in registerListeners is listed here, so a control added
        // there must be added here as well.
        zoomRangeSlider.rangeTextProperty().removeListener( valueChangeListener );
        resolutionField.textProperty().removeListener( valueChangeListener );
        excludedRegionsField.textProperty().removeListener( valueChangeListener );
        penaltyField.textProperty().removeListener( valueChangeListener );
        potConcMultiplierField.textProperty().removeListener( valueChangeListener );
        monteCarloLoopsField.textProperty().removeListener( valueChangeListener );
        snappingLoopsField.textProperty().removeListener( valueChangeListener );
        monteCarloCpusField.textProperty().removeListener( valueChangeListener );

        documentDirPicker.useStandardProperty().removeListener( invalidationListener );
        documentDirPicker.directoryProperty().removeListener( invalidationListener );

        // Removes the color-key listener so later preference writes no longer reload this form.
        Preferences.removeListener( settingsListener );
    }

}
