package bratenia.ccma.h.batch.autofit;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.format.NumericRange;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialog.base.BaseDialog;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.clusters.actions.data.DataAction;
import bratenia.utils.RegionParser;
import bratenia.utils.range.Range;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Spectral binning: integrates the spectrum (sums its points) in bins of a width in ppm the user chooses, leaving out
 * the points in the excluded regions of the concentration-fit preferences, and writes a row per bin that holds any
 * point: its bounds in ppm and its integral.
 */
public class SpectralBinningAction extends DataAction
{
    /** The preference of the excluded regions, in ppm. */
    public static final String EXCLUDED_REGIONS = "profiler.conclinearfit.excludedregions";
    private static final String TITLE = "Spectral binning";

    public SpectralBinningAction(BatchContext context)
    {
        super(context, false, false);
    }

    @Override
    public void run()
    {
        super.run();
        BinDialog dialog = new BinDialog(context);
        dialog.showAndWait();
        Spectrum spectrum = context.getSession().getSpectrum();
        // A cancelled dialog, or no spectrum in the session, ends the action without output.
        if (dialog.isCancelled() || spectrum == null) {
            setCancelled(true);
            return;
        }
        // OK is enabled only for a valid width, so the result is a Double whenever the dialog was
        // not cancelled.
        double width = (Double) dialog.getResult();
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Bin start (ppm)", "Bin end (ppm)", "Integral"});
        bin(spectrum, width, RegionParser.parse(Preferences.getString(EXCLUDED_REGIONS)))
            .forEach((k, sum) -> rows.add(new String[] {String.format("%.4f", k * width), String.format("%.4f", (k + 1) * width), Double.toString(sum)}));
        // The file is chosen only after binning, and a cancel there discards the bins.
        Path file = chooseFile(true, TITLE, FileChooserSpec.CSV_FILTER, baseName() + "-bins.csv");
        if (file == null)
            setCancelled(true);
        else
            writeRows(file, rows, TITLE);
    }

    /** The sums of the points outside the excluded ranges (ppm) by bin: bin k holds [k * width, (k + 1) * width) ppm. */
    public static Map<Long,Double> bin(Spectrum spectrum, double width, Range[] excluded)
    {
        // A TreeMap keeps bins in ascending ppm. Bins with no kept point have no row.
        Map<Long,Double> bins = new TreeMap<>();
        double[] data = spectrum.getData();
        points:
        for (int i = 0; i < data.length; i++) {
            double ppm = spectrum.toPpm(i);
            for (Range r : excluded)
                if (r.contains(ppm))
                    continue points;
            // floor, not a cast, so negative ppm get their own bins. With width 0.04, -0.01 ppm
            // goes to bin -1, [-0.04, 0), whereas truncation would put it in bin 0.
            bins.merge((long) Math.floor(ppm / width), data[i], Double::sum);
        }
        return bins;
    }

    /** Asks for the bin width in ppm. */
    private static final class BinDialog extends BaseDialog
    {
        /**
         * The width is limited to 0.001 to 1.0 ppm.
         */
        private final NumberField width = new NumberField(NumericRange.of(0.001, 1.0, 1, 4));

        BinDialog(BatchContext context)
        {
            super(context.getOwnerWindow(), TITLE, null, true, true);
            width.setValue(0.04);
        }

        @Override
        protected Region createContent()
        {
            // OK stays disabled while the text is not a valid width.
            getOkButton().disableProperty().bind(width.textProperty().map(t -> !width.isValid()));
            width.textProperty().addListener((o, was, now) -> {
                if (width.isValid())
                    getValidationPanel().clear();
                else
                    getValidationPanel().show(width.getErrorMessage(false), MessageType.ERR);
            });
            return new HBox(Spacing.scale(1), new Label("Bin width (ppm):"), width);
        }

        @Override
        protected void handleButton(ButtonBase button)
        {
            super.handleButton(button);
            if (!isCancelled())
                setResult(width.getValue().doubleValue());
        }
    }
}
