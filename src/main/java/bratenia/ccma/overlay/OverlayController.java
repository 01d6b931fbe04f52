package bratenia.ccma.overlay;

import bratenia.ccma.core.view.base.BaseController;
import bratenia.ccma.core.view.overlay.stack.StackModel;
import bratenia.utils.RegionParser;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;

/**
 * Controller class for viewing the overlay spectra on plots
 */
public abstract class OverlayController extends BaseController {

    private final OverlayModel overlays;
    private final StackModel stack;
    private final OverlayRatioMap scaleMap;
    private final boolean stackEnabled;
    private boolean stackSliderShown = false;
    private boolean autoColor = false;
    private final String name;

    /** Key under which the overlay lines are registered in the line model */
    public static final Object OVERLAY_KEY = new Object();

    /**
     * Construct a new overlay controller.
     * @param stackEnabled true if stacking is enabled for the overlays
     * @param name the name of this controller; must not be empty
     */
    public OverlayController(boolean stackEnabled, String name) {
        // A null or empty name is rejected; the name is also used as the preferences key for the
        // overlay color.
        Preconditions.checkArgument(!RegionParser.isNullOrEmpty(name));
        this.stackEnabled = stackEnabled;
        this.name = name;
        // The overlay model must exist first because the stack model and the scale map both take
        // it in their constructors.
        overlays = new OverlayModel();
        stack = new StackModel(overlays);
        scaleMap = new OverlayRatioMap(overlays);
    }

    @Override
    public void reset() {
        // Overlays are reset before the base controller's own reset.
        overlays.reset();
        super.reset();
    }

    @Override
    public void start() {
        super.start();
        // Clearing runs on the UI thread and blocks until done, so the controller starts with no
        // overlays.
        UiThread.runAndWait(() -> {
            getOverlays().removeAll();
        });
    }

    /**
     * Return true if stack state should be enabled for the overlays
     * that are managed by this class.
     * @return true if stacking is allowed
     */
    public final boolean isStackEnabled() {
        return stackEnabled;
    }

    /**
     * Return the name of this controller.
     * @return the name
     */
    protected final String getName() {
        return name;
    }

    /**
     * Settable properties.
     */
    public enum Setting {
        /** Show the stack slider */
        SHOW_STACK_SLIDER,
        /** Automatically color new overlay spectra */
        AUTO_COLOR
    }

    /**
     * Return true if the stack slider is showing.
     * @return true if the stack slider is showing
     */
    public boolean isStackSliderShown() {
        return stackSliderShown;
    }

    /**
     * Set whether the stack slider is shown.
     * @param showStack true if the stack slider should be shown
     */
    public void setStackSliderShown(final boolean showStack) {
        UiThread.runAndWait(() -> {
            // Runs on the UI thread, and fireChange is sent only on an actual change, so setting
            // the same value again is silent.
            if (stackSliderShown != showStack) {
                stackSliderShown = showStack;
                fireChange(Setting.SHOW_STACK_SLIDER);
            }
        });
    }

    /**
     * Return true if new overlay spectra should be automatically colored.
     * @return true if spectral lines should be auto-colored
     */
    public boolean isAutoColor() {
        return autoColor;
    }

    /**
     * Set whether new overlay spectra should be automatically colored.
     * @param set true if spectral lines should be auto-colored
     */
    public void setAutoColor(final boolean set) {
        UiThread.runAndWait(() -> {
            // Same rule as the stack slider: UI thread, and a change event only when the value
            // differs.
            if (set != autoColor) {
                autoColor = set;
                fireChange(Setting.AUTO_COLOR);
            }
        });
    }

    /**
     * Return the overlay model.
     * @return the overlay model
     */
    public final OverlayModel getOverlays() {
        assert(overlays != null);
        return overlays;
    }

    /**
     * Return the stack model.
     * @return the stack model
     */
    public final StackModel getStack() {
        assert(stack != null);
        return stack;
    }

    /**
     * Return the scale map.
     * @return the scale map
     */
    public final OverlayRatioMap getScaleMap() {
        assert(scaleMap != null);
        return scaleMap;
    }
}
