/*
 * Edits the settings of three spline baseline types (Whittaker, CMX and BXR) in a context menu,
 * keeping them all in one observable map keyed by strings. Each time the menu is prepared it reads
 * the type property and rebuilds its items: every spline type gets the breakpoint-frequency radio
 * items, and Whittaker and BXR also get a lambda slider. Each radio item carries its breakpoint
 * count for all three types, and the group listener copies the count for the current type into the
 * map. The sliders hold log10 of lambda, and their listeners write 10^value back. settingsSnapshot
 * hands out only the entries of the current type.
 */
package bratenia.ccma.core.ui.baseline.spline;

import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.core.ui.menu.context.SettingsContextMenu;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

/**
 * The constructor must finish before the menu is used, since it registers the listeners and fills
 * the map with its defaults.
 */
public class SplineSettingsMenu extends SettingsContextMenu {

    /**
     * Holds entries for all three types at once and is never reset when the type changes. After
     * construction it holds every count and lambda key, plus "breakPointsString" once a breakpoint
     * selection changes (stored as null).
     */
    private final ObservableMap<String,Object> settings = FXCollections.observableHashMap();

    /**
     * Not bound to anything here; it is read on every listener call, in prepareItems and in
     * settingsSnapshot, so the current type decides which keys a control writes.
     */
    private final ObjectProperty<BaselineType> typeProperty;

    private final CustomMenuItem whittakerLambdaLabel = new CustomMenuItem(new Label(BatchLabels.bcSettingsWhitLambdaLabel$));
    private final CustomMenuItem bxrLambdaLabel = new CustomMenuItem(new Label(BatchLabels.bcSettingsWhitLambdaLabel$));

    /**
     * One group serves all three types, so at most one of the six radio items is selected,
     * whichever type is active.
     */
    private final ToggleGroup breakpointGroup = new ToggleGroup();
    private final CustomMenuItem breakpointFreqLabel = new CustomMenuItem(new Label(BatchLabels.bcSettingsBreakpointFreqLabel$));
    private final RadioMenuItem lowItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqLowItemTxt$);
    private final RadioMenuItem normalItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqNormalItemTxt$);
    private final RadioMenuItem highItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqHighItemTxt$);
    private final RadioMenuItem vhighItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqVhighItemTxt$);
    private final RadioMenuItem extremeItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqExtremeItemTxt$);

    private final CustomMenuItem customLabel = new CustomMenuItem(new Label("User-defined Breakpoint Locations"));

    /**
     * Stays disabled so the user can't pick it; only code selects it, through selectCustom. Its
     * counts are 0 for every type.
     */
    private final RadioMenuItem customItem = new RadioMenuItem(BatchLabels.bcSettingsBreakpointFreqCustomItemTxt$);

    // Sliders work on the base-10 logarithm of lambda.
    private Slider whittakerLambdaSlider = new Slider( Math.log10(BaselineCorrection.whittakerLambdaMin), Math.log10(BaselineCorrection.whittakerLambdaMax), Math.log10(BaselineCorrection.whittakerLambdaMid));
    /**
     * Both sliders span log10 of their lambda range. A range of 100 to 1e8, for example, gives a
     * slider from 2 to 8, and lambdaValue turns a position of 5 back into 100000.
     */
    private final Slider bxrLambdaSlider = new Slider( Math.log10(BaselineCorrection.bxrLambdaMin), Math.log10(BaselineCorrection.bxrLambdaMax), Math.log10(BaselineCorrection.bxrLambdaMid));

    /**
     * Each slider sits in a StackPane inside a CustomMenuItem, so it can be placed in the menu's
     * item list like any other entry.
     */
    private final CustomMenuItem whittakerSliderItem = new CustomMenuItem();
    private final CustomMenuItem bxrSliderItem = new CustomMenuItem();

    public SplineSettingsMenu(ObjectProperty<BaselineType> typeProperty) {
        // Checked first, because every listener registered below dereferences typeProperty.
        Preconditions.checkNotNull(typeProperty);
        this.typeProperty = typeProperty;

        whittakerLambdaSlider.setPadding(new Insets(Spacing.scale(0.1), Spacing.scale(0.75), Spacing.scale(0.1), Spacing.scale(0.75)));
        whittakerLambdaSlider.setPrefSize(Spacing.scale(14.0), Double.NEGATIVE_INFINITY);
        whittakerSliderItem.setContent(new StackPane(whittakerLambdaSlider));

        whittakerLambdaLabel.getStyleClass().add("label-item");
        // With hide-on-click off, a click on the label or a drag on the slider leaves the menu
        // open. A drag that closed the menu would stop before valueChanging turns false.
        whittakerLambdaLabel.setHideOnClick(false);
        whittakerSliderItem.getStyleClass().add("custom-item");
        whittakerSliderItem.setHideOnClick(false);

        whittakerLambdaSlider.setShowTickMarks(true);
        whittakerLambdaSlider.setShowTickLabels(true);

        // These values are captured once, and the formatter compares against them. value is the
        // slider's starting position (log10 of the mid lambda), so the "normal" text keeps marking
        // that position after the slider moves.
        final double min = whittakerLambdaSlider.getMin();
        final double max = whittakerLambdaSlider.getMax();
        final double value = whittakerLambdaSlider.getValue();

        // Half the range as the major unit puts major ticks at min, the middle and max. For a
        // slider from 2 to 8 the unit is 3 (ticks 2, 5, 8), and 5 minor ticks split each span into
        // steps of 0.5. The block increment is 3 / 6 = 0.5, so one arrow-key press moves one minor
        // tick.
        whittakerLambdaSlider.setMajorTickUnit((max - min) / 2.0f);
        whittakerLambdaSlider.setMinorTickCount(5);
        whittakerLambdaSlider.setBlockIncrement(((max - min) / 2.0f) / 6.0f);

        whittakerLambdaSlider.setLabelFormatter( new StringConverter<Double>() {
            @Override
            public String toString(final Double lambda) {
                return formatLambda(lambda);
            }

            private String formatLambda(final Double lambda) {
                String label = null;

                // Uses exact equality with the captured doubles, so a tick value that differs from
                // min, value or max by any rounding gets no text.
                if (lambda.equals(min)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (lambda.equals(value)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (lambda.equals(max)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderHighTxt$;
                }

                return label;
            }

            @Override
            public Double fromString(final String string) {
                return parseLambda(string);
            }

            private Double parseLambda(final String lambda) {
                return null;
            }
        });

        bxrLambdaSlider.setPadding(new Insets(Spacing.scale(0.1), Spacing.scale(0.75), Spacing.scale(0.1), Spacing.scale(0.75)));
        bxrLambdaSlider.setPrefSize(Spacing.scale(14.0), Double.NEGATIVE_INFINITY);
        bxrSliderItem.setContent(new StackPane(bxrLambdaSlider));

        bxrLambdaLabel.getStyleClass().add("label-item");
        bxrLambdaLabel.setHideOnClick(false);
        bxrSliderItem.getStyleClass().add("custom-item");
        bxrSliderItem.setHideOnClick(false);

        bxrLambdaSlider.setShowTickMarks(true);
        bxrLambdaSlider.setShowTickLabels(true);

        final double bxrMin = bxrLambdaSlider.getMin();
        final double bxrMax = bxrLambdaSlider.getMax();
        final double bxrValue = bxrLambdaSlider.getValue();

        // Same tick layout as the Whittaker slider, computed from the BXR range.
        bxrLambdaSlider.setMajorTickUnit((bxrMax - bxrMin) / 2.0f);
        bxrLambdaSlider.setMinorTickCount(5);
        bxrLambdaSlider.setBlockIncrement(((bxrMax - bxrMin) / 2.0f) / 6.0f);

        bxrLambdaSlider.setLabelFormatter( new StringConverter<Double>() {
            @Override
            public String toString(final Double lambda) {
                return formatLambda(lambda);
            }

            private String formatLambda(final Double lambda) {
                String label = null;

                if (lambda.equals(bxrMin)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderLowTxt$;
                } else if (lambda.equals(bxrValue)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderNormalTxt$;
                } else if (lambda.equals(bxrMax)) {
                    label = BatchLabels.bcSettingsWhitLambdaSliderHighTxt$;
                }

                return label;
            }

            @Override
            public Double fromString(final String string) {
                return parseLambda(string);
            }

            private Double parseLambda(final String lambda) {
                return null;
            }
        });

        breakpointFreqLabel.getStyleClass().add("label-item");
        breakpointFreqLabel.setHideOnClick(false);

        customLabel.getStyleClass().add("label-item");
        customLabel.setHideOnClick(false);

        // All six items join the one group, so selecting any of them deselects the others and
        // fires the selection listener below.
        breakpointGroup.getToggles().add(lowItem);
        breakpointGroup.getToggles().add(normalItem);
        breakpointGroup.getToggles().add(highItem);
        breakpointGroup.getToggles().add(vhighItem);
        breakpointGroup.getToggles().add(extremeItem);
        breakpointGroup.getToggles().add(customItem);

        customItem.setDisable(true);

        // Each item stores its count under the very key the settings map uses, so the listener can
        // copy a value with a single lookup by key. The five preset items take their counts from
        // BaselineCorrection; customItem gets 0.
        lowItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount0);
        normalItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount1);
        highItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount2);
        vhighItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount3);
        extremeItem.getProperties().put("wh_spline.num.bp", BaselineCorrection.whittakerBpCount4);
        customItem.getProperties().put("wh_spline.num.bp", 0);

        lowItem.getProperties().put("bxr_spline.num.bp", BaselineCorrection.bxrBpCount0);
        normalItem.getProperties().put("bxr_spline.num.bp", BaselineCorrection.bxrBpCount1);
        highItem.getProperties().put("bxr_spline.num.bp", BaselineCorrection.bxrBpCount2);
        vhighItem.getProperties().put("bxr_spline.num.bp", BaselineCorrection.bxrBpCount3);
        extremeItem.getProperties().put("bxr_spline.num.bp", BaselineCorrection.bxrBpCount4);
        customItem.getProperties().put("bxr_spline.num.bp", 0);

        lowItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineWindows0);
        normalItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineWindows1);
        highItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineWindows2);
        vhighItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineWindows3);
        extremeItem.getProperties().put("spline.num.bp.windows", BaselineCorrection.cmxSplineWindows4);
        customItem.getProperties().put("spline.num.bp.windows", 0);

        // A null selection, as when the group is cleared, writes nothing. Selections made by code
        // (prepareItems, syncControls, selectCustom, selectHighBreakpoints) also pass through
        // here, so they too write a count and null "breakPointsString" whenever they change the
        // toggle. For example, highItem selected under WHITTAKER_SPLINE stores whittakerBpCount2
        // under "wh_spline.num.bp".
        breakpointGroup.selectedToggleProperty().addListener( (observable,  oldToggle, selected) -> {
            if(selected != null){
                if (typeProperty.get() == BaselineType.WHITTAKER_SPLINE ) {
                    Integer count = (Integer)selected.getProperties().get("wh_spline.num.bp");
                    settings.put("wh_spline.num.bp", count);
                    settings.put("breakPointsString", null);
                } else if (typeProperty.get() == BaselineType.CMX_SPLINE) {
                    Integer count = (Integer)selected.getProperties().get("spline.num.bp.windows");
                    settings.put("spline.num.bp.windows", count);
                    settings.put("breakPointsString", null);
                } else if (typeProperty.get() == BaselineType.BXR_SPLINE) {
                    Integer count = (Integer)selected.getProperties().get("bxr_spline.num.bp");
                    settings.put("bxr_spline.num.bp", count);
                    settings.put("breakPointsString", null);
                }
            }
        });

        // valueChanging is true during a drag and turns false when the drag ends. Writing only on
        // false stores one lambda per drag instead of one per pixel, and the write happens only
        // while the type is Whittaker.
        whittakerLambdaSlider.valueChangingProperty().addListener( (observable, oldValue, newValue) -> {
            if (typeProperty.get() == BaselineType.WHITTAKER_SPLINE) {
                if (!newValue) {
                    settings.put( "wh_spline.lambda", lambdaValue(whittakerLambdaSlider));
                }
            }
        });

        // Same drag-end rule for the BXR slider and its key.
        bxrLambdaSlider.valueChangingProperty().addListener( (observable, oldValue, newValue) -> {
            if (typeProperty.get() == BaselineType.BXR_SPLINE) {
                if (!newValue) {
                    settings.put("bxr_spline.lambda", lambdaValue(bxrLambdaSlider));
                }
            }
        });

        // A click on the track or an arrow key changes a slider without valueChanging: a change in the showing menu that
        // is no drag is written at once. The sliders set by the code (a baseline loaded, the menu prepared) write nothing.
        whittakerLambdaSlider.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (typeProperty.get() == BaselineType.WHITTAKER_SPLINE && isShowing() && !whittakerLambdaSlider.isValueChanging()) {
                settings.put( "wh_spline.lambda", lambdaValue(whittakerLambdaSlider));
            }
        });

        bxrLambdaSlider.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (typeProperty.get() == BaselineType.BXR_SPLINE && isShowing() && !bxrLambdaSlider.isValueChanging()) {
                settings.put("bxr_spline.lambda", lambdaValue(bxrLambdaSlider));
            }
        });

        // The defaults are the normal item's counts and each slider's starting lambda, so
        // prepareItems always finds a Number under each lambda key when it casts. Writing to the
        // map does not move the sliders, so no slider listener fires here.
        settings.put( "spline.num.bp.windows", normalItem.getProperties().get("spline.num.bp.windows"));
        settings.put( "wh_spline.num.bp", normalItem.getProperties().get("wh_spline.num.bp"));
        settings.put( "wh_spline.lambda", lambdaValue(whittakerLambdaSlider));
        settings.put( "bxr_spline.num.bp", normalItem.getProperties().get("bxr_spline.num.bp"));
        settings.put( "bxr_spline.lambda", lambdaValue(bxrLambdaSlider));
    }

    /**
     * Undoes the slider's log10 scale; a position of 3.5, for example, gives about 3162.3.
     */
    private double lambdaValue(final Slider lambdaSlider) {
        return Math.pow(10, lambdaSlider.getValue());
    }

    @Override
    protected boolean prepareItems(final Node ownerNode) {
        getItems().clear();

        switch(typeProperty.get()) {
            case CMX_SPLINE:
                getItems().add(breakpointFreqLabel);
                getItems().add(lowItem);
                getItems().add(normalItem);
                getItems().add(highItem);
                getItems().add(vhighItem);
                getItems().add(extremeItem);
                getItems().add(customLabel);
                getItems().add(customItem);
                customItem.setDisable(true);
                // Selects every toggle whose stored count equals the map's value, so if two items
                // share a count, the later one in group order ends up selected. customItem matches
                // only when the stored value is 0.
                for (Toggle toggle : breakpointGroup.getToggles()) {
                    if (toggle.getProperties().get("spline.num.bp.windows").equals(settings.get("spline.num.bp.windows"))) {
                        breakpointGroup.selectToggle(toggle);
                    }
                }

                // Falls back to the normal item when nothing matched. The listener then writes
                // normal's count into the map for the current type.
                if (breakpointGroup.getSelectedToggle() == null) {
                    breakpointGroup.selectToggle(normalItem);
                }
                break;

            case BXR_SPLINE:
                getItems().add(breakpointFreqLabel);
                getItems().add(lowItem);
                getItems().add(normalItem);
                getItems().add(highItem);
                getItems().add(vhighItem);
                getItems().add(extremeItem);
                getItems().add(customLabel);
                getItems().add(customItem);
                customItem.setDisable(true);

                for (Toggle toggle : breakpointGroup.getToggles()) {
                    if (toggle.getProperties().get("bxr_spline.num.bp").equals(settings.get("bxr_spline.num.bp"))) {
                        breakpointGroup.selectToggle(toggle);
                    }
                }

                if (breakpointGroup.getSelectedToggle() == null) {
                    breakpointGroup.selectToggle(normalItem);
                }

                getItems().add(new SeparatorMenuItem());
                getItems().add(bxrLambdaLabel);

                // Moves the slider only when the stored lambda's log lies strictly inside the
                // range. A lambda exactly at the minimum or maximum, or outside them, leaves the
                // slider where it was.
                double bxrLambdaLog = Math.log10(((Number)settings.get("bxr_spline.lambda")).doubleValue() );
                if (bxrLambdaLog > bxrLambdaSlider.getMin() && bxrLambdaLog < bxrLambdaSlider.getMax()) {
                    bxrLambdaSlider.setValue(bxrLambdaLog);
                }
                getItems().add(bxrSliderItem);
                break;

            case WHITTAKER_SPLINE:
                getItems().add(breakpointFreqLabel);
                getItems().add(lowItem);
                getItems().add(normalItem);
                getItems().add(highItem);
                getItems().add(vhighItem);
                getItems().add(extremeItem);
                getItems().add(customLabel);
                getItems().add(customItem);
                customItem.setDisable(true);

                for (Toggle toggle : breakpointGroup.getToggles()) {
                    if (toggle.getProperties().get("wh_spline.num.bp").equals(settings.get("wh_spline.num.bp"))) {
                        breakpointGroup.selectToggle(toggle);
                    }
                }

                if (breakpointGroup.getSelectedToggle() == null) {
                    breakpointGroup.selectToggle(normalItem);
                }

                getItems().add(new SeparatorMenuItem());
                getItems().add(whittakerLambdaLabel);

                // The same strict range check for the Whittaker lambda; a stored lambda of exactly
                // the maximum keeps the slider's previous position.
                double whittakerLambdaLog = Math.log10(((Number)settings.get("wh_spline.lambda")).doubleValue() );
                if (whittakerLambdaLog > whittakerLambdaSlider.getMin() && whittakerLambdaLog < whittakerLambdaSlider.getMax()) {
                    whittakerLambdaSlider.setValue(whittakerLambdaLog);
                }
                getItems().add(whittakerSliderItem);
                break;

            case LINEAR:
            case NONE:
                // Showing this menu for LINEAR or NONE throws, so callers must show it only while
                // a spline type is set. Any other type reaches the superclass with an empty item
                // list.
                throw new UnsupportedOperationException();
            default:
                break;
        }

        return super.prepareItems( ownerNode );
    }

    /**
     * Hands out the live slider; a value set on it while the menu shows and no drag is in progress
     * writes a new Whittaker lambda into the map.
     */
    public Slider whittakerSlider() {
        return whittakerLambdaSlider;
    }

    public Slider bxrSlider() {
        return bxrLambdaSlider;
    }

    /**
     * Returns the live map itself, not a copy, so listeners on it see every write made by the
     * controls.
     */
    public ObservableMap settingsMap() {
        return settings;
    }

    public Map settingsSnapshot() {
        // Builds a new map from the entries whose key starts with the current type's prefix, so a
        // later write to settings doesn't change the snapshot. "breakPointsString" is added only
        // when it holds a value, since the listener stores null there after each breakpoint
        // selection.
        Map<String,Object> settingsMap = settings.entrySet().stream().filter( entry -> entry.getKey().startsWith( typeProperty.get().keyPrefix()) ).collect(Collectors.toMap( entry -> entry.getKey(), entry -> entry.getValue()) );
        Object breakPoints = settings.get("breakPointsString");

        if(breakPoints != null){
            settingsMap.put( "breakPointsString", breakPoints );
        }

        return settingsMap;
    }

    /**
     * Goes through the group, so the listener stores 0 as the current type's count and null as
     * "breakPointsString".
     */
    public void selectCustom(){
        customItem.setSelected(true);
    }

    /**
     * Goes through the group, so the listener stores highItem's count for the current type.
     */
    public void selectHighBreakpoints(){
        highItem.setSelected(true);
    }

    public boolean isCustomSelected(){
        return customItem.isSelected();
    }

    /** Shows the settings in the controls: the breakpoint frequency of the type and the lambdas (log10 on the sliders). */
    public void syncControls()
    {
        final Object type = typeProperty.get();
        // Any type other than CMX or BXR, including LINEAR and NONE, reads the Whittaker key.
        final String key = type == BaselineType.CMX_SPLINE ? "spline.num.bp.windows" : type == BaselineType.BXR_SPLINE ? "bxr_spline.num.bp" : "wh_spline.num.bp";
        // customItem is skipped, so a stored 0 never selects it here, and when nothing matches the
        // selection stays as it was, with no fallback to normal as in prepareItems.
        for (Toggle toggle : breakpointGroup.getToggles())
            if (toggle != customItem && toggle.getProperties().get(key).equals(settings.get(key)))
                breakpointGroup.selectToggle(toggle);
        // Both sliders are updated whatever the type, with no range check, unlike prepareItems.
        showLambda(whittakerLambdaSlider, settings.get("wh_spline.lambda"));
        showLambda(bxrLambdaSlider, settings.get("bxr_spline.lambda"));
    }

    private static void showLambda(Slider slider, Object lambda)
    {
        // A missing or non-numeric entry leaves the slider unchanged.
        if (lambda instanceof Number)
            slider.setValue(Math.log10(((Number) lambda).doubleValue()));
    }

    /** Shows the settings in the controls again, on the FX thread; callable from any thread. */
    public void refresh()
    {
        UiThread.run(this::syncControls);
    }

    /** Whether the user is editing the settings: the menu shows. */
    public boolean isSettingsActive()
    {
        return isShowing();
    }

    /** The Whittaker lambda as its log10, the slider's value. */
    public DoubleProperty whittakerLambdaProperty()
    {
        // Changes here are the same ones that trigger the settings writes; to get lambda itself,
        // apply 10^value as lambdaValue does.
        return whittakerLambdaSlider.valueProperty();
    }

    /** The BXR lambda as its log10, the slider's value. */
    public DoubleProperty bxrLambdaProperty()
    {
        // Same log10 units as the Whittaker property; 10^value gives the BXR lambda.
        return bxrLambdaSlider.valueProperty();
    }
}
