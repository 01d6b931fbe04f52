/*
 * Asks the user for one overlay's scaling ratio, in a dialog seeded with that overlay's current
 * scale, and stores an accepted value in the controller's ratio map. The whole run is bracketed by
 * beginOperation and endOperation under the class name. A cancelled dialog, or a negative,
 * infinite or NaN value, cancels the task. The dialog disables OK while the field is unparseable
 * or above the configured maximum.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.AppConfig;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.prefs.view.ViewPrefs;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class ScalingRatioCommand extends Task {

    /**
     * Static and shared by all instances. Each createContent overwrites it with the overlay's
     * scale, so the 1.1f start value, about 1.10000002 once widened to double, is replaced before
     * it is shown.
     */
    private static double DEFAULT_SCALE = 1.1f;
    private static final double DEFAULT_ZOOM = ViewPrefs.getDefaultZoom();
    private final OverlayId overlay;
    private final OverlayHost host;

    public ScalingRatioCommand(final OverlayHost host, final OverlayId overlay) {
        super(false, false);
        Preconditions.checkNotNull(host);
        this.host = host;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        super.run();

        final String name = getClass().getName();
        // The finally block pairs this with endOperation under the same name, even when the dialog
        // or setRatio throws.
        host.getController().beginOperation(name);
        try {
            // The -1 sentinel is kept only on the cancelled path, which is already marked
            // cancelled.
            double ratio = -1;
            final BaseDialog dialog = new ScalingRatioDialog().showAndWait();
            if (dialog.isCancelled()) {
                setCancelled(true);
            } else {
                ratio = (double) dialog.getResult();
                // Zero passes this check; for example, 0.0 is stored while -0.5 cancels. The
                // dialog itself checks only the upper bound.
                if (ratio < 0 || Double.isInfinite(ratio) || Double.isNaN(ratio)) {
                    setCancelled(true);
                }
            }
            if (!isCancelled()) {
                final double finalRatio = ratio;
                // setRatio notifies listeners, which the ratio map requires to happen on the UI
                // thread.
                UiThread.runAndWait(() -> {
                    // Does nothing when overlay is null or the ratio is unchanged. Throws
                    // IllegalArgumentException when the overlay has no ratio in the map.
                    host.getController().getScaleMap().setRatio(overlay, finalRatio);
                });
            }
        } finally {
            host.getController().endOperation(name);
        }
    }

    private class ScalingRatioDialog extends BaseDialog {

        private NumberField ratioField;
        private ChangeListener listener;
        /**
         * Upper bound taken from the SCALE_RATIO configuration; validate compares field values
         * against it.
         */
        private double maxRatio = AppConfig.SCALE_RATIO.getMax().doubleValue();
        private final NumberFormat formatter = AppConfig.RATIO_FORMAT.createFormat();

        public ScalingRatioDialog() {
            super(host.getWindow(), BatchLabels.scalingRatioDialogTitle$, null, true, true);
        }

        @Override
        protected Region createContent() {
            ratioField = new NumberField(AppConfig.SCALE_RATIO);
            // start from the overlay's current scale
            DEFAULT_SCALE = host.getController().getOverlays().getScale(overlay);
            ratioField.setValue(DEFAULT_SCALE);
            ratioField.setPrefColumnCount(7);

            final HBox box = new HBox(Spacing.scale(0.5), new Label(BatchLabels.scalingRatioLabel$), ratioField);
            box.setAlignment(Pos.BASELINE_LEFT);
            box.setPadding(new Insets(
                    Spacing.scale(0.5),
                    Spacing.scale(2.0),
                    0.0,
                    Spacing.scale(2.0)));
            bindListener();
            validate();
            return box;
        }

        @Override
        protected void onClose() {
            unbindListener();
            super.onClose();
        }

        /**
         * OK stores the field's number as a double and clears the cancelled flag. Any other button
         * stores null and sets it, and run reads that flag through isCancelled.
         */
        @Override
        protected void handleButton(final ButtonBase button) {

            if (button == getOkButton()) {
                setResult(((Number) ratioField.getValue()).doubleValue());
                setCancelled(false);
            } else {
                setResult(null);
                setCancelled(true);
            }
        }

        private void bindListener() {
            listener = (o, oldValue, newValue) -> {
                validate();
            };
            ratioField.textProperty().addListener(listener);
        }

        private void unbindListener() {
            ratioField.textProperty().removeListener(listener);
        }

        /**
         * A null value means the text did not parse, so the field's own error is shown. A value
         * strictly above maxRatio shows "number too big", while a value equal to the maximum
         * passes. OK is disabled in both failure cases.
         */
        private void validate() {
            Number value = (Number) ratioField.getValue();
            boolean isValid = value != null;
            if (isValid) {
                if (value.doubleValue() > maxRatio) {
                    getValidationPanel().show("number too big", MessageType.ERR);
                    isValid = false;
                } else {
                    getValidationPanel().clear();
                }
            } else {
                String message = ratioField.getErrorMessage(false);
                getValidationPanel().show(message, MessageType.ERR);
            }
            getOkButton().setDisable(!isValid);
        }

    };
}
