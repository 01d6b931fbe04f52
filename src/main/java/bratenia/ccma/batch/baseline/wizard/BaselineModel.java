package bratenia.ccma.batch.baseline.wizard;

import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.peak.settings.BaselineSettings.BaselineSpec;
import bratenia.ccma.core.ui.dialog.wizard.WizardModel;
import bratenia.utils.range.Range;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ObservableValue;

/**
 * The choices of the Processor's batch processing wizard: the files, the automatic phasing and the baseline.
 */
public final class BaselineModel extends WizardModel
{
    /** The keys of the model's changes: PROCESSING_STEPS for the files. */
    public enum Property
    {
        PROCESSING_STEPS, ZERO_PHASE_ONLY_, AUTO_SPLINE_BC
    }

    /** The operations of a batch process, in the order they run. */
    public enum Change
    {
        CLEAR("Clear the processing."), CHANGE_CSI("Change the CSI."), CHANGE_PH("Change the pH."),
        LINE_BROADENING("Broaden the lines."), AUTO_PHASING("Phase automatically."), AUTO_BASELINE("Correct the baseline."),
        AUTO_SHIM_CORRECTION("Correct the shim."), REGION_DELETION("Delete a region."), REVERSE_SPECTRUM("Reverse the spectra.");

        private final String description;

        Change(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }
    }

    /** The CSI settings of a CHANGE_CSI operation; null fields are left as they are. */
    public static final class CsiSettings
    {
        public ClusterId type;
        public Double concentration, location, height, width;
        public Boolean auto;
        public boolean area;
    }

    /** The pH settings of a CHANGE_PH operation. */
    public static final class PhSettings
    {
        public boolean auto;
        public Double ph, error;
    }

    private final List<Path> files = new ArrayList<>();
    private boolean zeroPhaseOnly;
    private BaselineSpec autoBaseline;

    /** The operations this wizard runs: automatic phasing, then baseline correction. */
    public List<Change> getChanges()
    {
        return List.of(Change.AUTO_PHASING, Change.AUTO_BASELINE);
    }

    /** The CNX files to process; a change of them fires PROCESSING_STEPS. */
    public List<Path> getFiles()
    {
        return List.copyOf(files);
    }

    public void setFiles(Collection<Path> files)
    {
        this.files.clear();
        if (files != null)
            this.files.addAll(files);
        fireChanged(Property.PROCESSING_STEPS);
    }

    /** Whether the phasing is zero-order only; otherwise zero- and first-order. */
    public boolean isZeroPhaseOnly()
    {
        return zeroPhaseOnly;
    }

    public void setZeroPhaseOnly(boolean zeroPhaseOnly)
    {
        if (this.zeroPhaseOnly != zeroPhaseOnly) {
            this.zeroPhaseOnly = zeroPhaseOnly;
            fireChanged(Property.ZERO_PHASE_ONLY_);
        }
    }

    /** The baseline fitted to each spectrum. */
    public BaselineSpec getAutoBaseline()
    {
        return autoBaseline;
    }

    public void setAutoBaseline(BaselineSpec autoBaseline)
    {
        if (!Objects.equals(this.autoBaseline, autoBaseline)) {
            this.autoBaseline = autoBaseline;
            fireChanged(Property.AUTO_SPLINE_BC);
        }
    }

    /** The level a CLEAR operation goes back to; null for all (not offered here). */
    public ObservableValue<String> getClearTarget()
    {
        return null;
    }

    /** The settings of a CHANGE_CSI operation (not offered here). */
    public CsiSettings getCsiSettings()
    {
        return new CsiSettings();
    }

    /** The settings of a CHANGE_PH operation (not offered here). */
    public PhSettings getPhSettings()
    {
        return new PhSettings();
    }

    /** The line broadening in Hz (not offered here). */
    public Double getLineBroadening()
    {
        return 0.0;
    }

    /** The line width the shim correction aims at in Hz, or null (not offered here). */
    public Double getShimLinewidth()
    {
        return null;
    }

    /** The region a REGION_DELETION removes, or null (not offered here). */
    public Range getDeletionRegion()
    {
        return null;
    }
}
