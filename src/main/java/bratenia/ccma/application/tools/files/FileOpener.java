package bratenia.ccma.application.tools.files;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compounds.ProfileManager;
import bratenia.ccma.core.model.compounds.ProfileRegistry;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.ccma.profiler2.session.ProfileSession;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * Opens a .cnx file in the Profiler: its spectrum and profile become the session's document.
 */
public final class FileOpener
{
    /** Opens the file; a file that cannot be read is reported to the user and changes nothing. */
    public boolean open(BatchContext context, Path path)
    {
        ReadResult result = CnxReader.check(path);
        CnxContents contents = result == ReadResult.SUCCESS ? CnxReader.read(path) : null;
        if (contents == null) {
            ReadResult.report(result == ReadResult.SUCCESS ? ReadResult.DAMAGED : result, context.getOwnerWindow());
            return false;
        }
        ProfileSession session = context.getSession();
        session.beginOperation("open");
        session.setSpectrum(new Spectrum(contents), path.getFileName().toString());
        ClusterModel model = contents.getClusterModel() != null ? contents.getClusterModel() : new ClusterModel();
        addDefaultCompoundSets(model, session.getSpectrum().getFrequency());
        session.setClusterModel(model);
        session.setFile(path);
        session.setModified(false);
        session.endOperation("open");
        context.getStatusBar().showMessage("Opened " + path);
        return true;
    }

    /**
     * Adds, without concentrations, the compound sets the preferences load with every file: the reference compounds of
     * the installed frequency nearest the spectrum's, and the named compound sets.
     */
    private static void addDefaultCompoundSets(ClusterModel model, double frequency)
    {
        ProfileRegistry registry = ProfileManager.getRegistry();
        if (Preferences.getBoolean("profiler.cspanel.autoselect.reference"))
            registry.getInstalled().stream().min(Comparator.comparingDouble(f -> Math.abs(f - frequency)))
                .ifPresent(f -> registry.getGroup(f).getProfile().forEach(model::addTarget));
        if (Preferences.getBoolean("profiler.cspanel.autoselect.custom"))
            registry.getGroup(1).getProfile().forEach(model::addTarget);
    }
}
