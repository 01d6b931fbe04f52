/*
 * Reads a compound-pack file into a profile and merges it into the session's profile as an
 * undoable change. `run` asks for the file and builds a `ClusterModel` with `read`. It stops with
 * an error when nothing is profiled, and otherwise hands the merge to `DataAction.apply`, which
 * keeps the replaced profile for the undo. `read` goes over the file twice: once through the
 * library parser for cluster positions, then line by line for the concentration lines.
 */
package bratenia.ccma.profiler2.clusters.actions.data;

import bratenia.ccma.core.model.compound.CompoundDefinition;
import bratenia.ccma.core.model.compound.cluster.ClusterEntry;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.param.ParameterValue;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler2.BatchContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Imports a meta profile, a profile without a spectrum, as {@link ExportProfiledPackAction} writes it: each of its
 * library compounds takes the cluster positions the file gives (relative to the library's) and its concentration.
 * Undoable.
 */
public class ImportMetaProfileAction extends DataAction
{
    private static final String TITLE = "Import meta profile";

    public ImportMetaProfileAction(BatchContext context)
    {
        // The action runs off the FX thread and is undoable, because it changes the profile
        // through `apply`.
        super(context, false, true);
        setUndoMenuName("Undo " + TITLE);
        setRedoMenuName("Redo " + TITLE);
    }

    @Override
    public void run()
    {
        super.run();
        Path file = chooseFile(false, TITLE, COMPOUND_FILTER, null);
        if (file == null) {
            setCancelled(true);
            return;
        }
        ClusterModel source;
        try {
            // Bad numbers or ids in the file surface as runtime exceptions, so they are reported
            // like an I/O error. `fail` marks the run cancelled, and nothing is applied.
            source = read(file, context.getSession().getSpectrum());
        }
        catch (IOException | RuntimeException e) {
            fail(TITLE, "Cannot read " + file.getFileName() + ": " + e.getMessage());
            return;
        }
        if (source.profiledCount() == 0) {
            fail(TITLE, ImportProfileAction.NO_PROFILE_MSG);
            return;
        }
        // With overwrite off, the current profile keeps its other compounds; with concentrations
        // on, the file's values replace theirs.
        apply(ImportProfileAction.merge(context.getSession().getClusterModel(), source, source.getCompounds(), false, true));
        report(source.profiledCount() + " compounds imported from " + file.getFileName());
    }

    /** The profile of the meta-profile file's compounds that the library knows, relative to their positions at the spectrum's pH. */
    static ClusterModel read(Path file, Spectrum spectrum) throws IOException
    {
        CompoundLibrary library = CompoundLibrary.getInstance();
        ClusterModel profile = new ClusterModel();
        for (CompoundDefinition d : CompoundLibrary.read(file).getDefinitions()) {
            // A compound the library does not know is skipped in this pass. The second pass also
            // finds it null, so its concentration is dropped as well.
            CompoundDefinition known = library.find(d.getId());
            if (known == null)
                continue;
            // Works on a copy, so the spectrum is set on it and not on the object the library
            // returned.
            known = new CompoundDefinition(known);
            known.setSpectrum(spectrum);
            profile.addTarget(known.getId());
            // Each cluster's phase is the file's position minus the library's position at the
            // spectrum's pH. For example, 3.05 in the file against 3.02 in the library gives 0.03.
            // Only clusters that both definitions have are set.
            for (int c = 0; c < Math.min(d.getClusterCount(), known.getClusterCount()); c++)
                profile.setPhase(new ClusterEntry(known.getId(), c), ParameterValue.of(d.getClusterPpm(c) - known.getClusterPpm(c), false));
        }
        // Holds the definition of the last "compound" line, so the concentration lines that follow
        // apply to it. It is null before any such line, or after an unknown id.
        CompoundDefinition compound = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // A blank line strips to "" and splits into one empty field, which matches neither
            // keyword.
            String[] f = line.strip().split("\\s+");
            // The compound is looked up by the UUID in the second field.
            if (f[0].equals("compound"))
                compound = library.find(new ClusterId(UUID.fromString(f[1]), 1L, f[1]));
            else if (f[0].equals("concentration") && compound != null)
                profile.setConcentration(compound.getId(), Concentration.of(Double.parseDouble(f[1]), Boolean.parseBoolean(f[2])));
        }
        return profile;
    }
}
