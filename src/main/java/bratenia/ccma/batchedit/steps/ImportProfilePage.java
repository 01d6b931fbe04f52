/*
 * Runs the batch-edit wizard for importing a profile, on its own BatchEditModel with the operation
 * set to IMPORT_PROFILE. If no path is given, the first step lets the user choose the profile.
 * Otherwise an ImportTask is queued that reads the given cnx file and fills the model with its
 * cluster model, spectrum and compounds. In both cases a CompoundsStep is added after that step or
 * task.
 */
package bratenia.ccma.batchedit.steps;

import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.compound.cluster.ClusterId;
import bratenia.ccma.core.model.fit.ClusterModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialog.wizard.Wizard;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;
import bratenia.utils.fx.UiThread;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Set;

/**
 * Handle the importing of profiles
 */
public final class ImportProfilePage extends Wizard
{
    /**
     * Constructor
     *
     *@param context
     * @param path
     */
    public ImportProfilePage(BatchContext context, Path path)
    {
        super(new BatchEditModel(), "Import Profile", false, context.getOwnerWindow());

        ((BatchEditModel) getModel()).setOperation(BatchEditModel.Operation.IMPORT_PROFILE);

        // Steps and the task are added on a later UI-thread pass, so they are not yet present when
        // the constructor returns.
        UiThread.runLater(() -> {
            if (path == null) {
                addStep(new ImportProfileStep(context,  this));
            } else {
               getTaskQueue().add(new ImportTask(path));
            }

            // Add the remaining steps
            addStep(new CompoundsStep(this));}
        );

        ((BatchEditModel) getModel()).setOperation(BatchEditModel.Operation.IMPORT_PROFILE);
    }
    
    /**
     * A task for importing profiles. Loads a profile and assigns it.
     */
    public class ImportTask extends Task
    {
        /**
         * The single file this task reads; it is checked for null at construction.
         */
        private final Path path;

        /**
         * Constructor
         *
         * @param   path    the path to the file
         */
        private ImportTask(Path path)
        {
            super(false, false);
            Preconditions.checkNotNull(path);
            this.path = path;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            CnxContents         cnxFile;
            ClusterModel    clusters;
            Spectrum        spectrum;
            Set<ClusterId> compounds;
            BatchEditModel  model;
       
            model = (BatchEditModel) ImportProfilePage.this.getModel();
            
            // Records the path as the only chosen file before reading, so this is set even if the
            // file has no cluster model.
            model.setChosenFiles(new Path[]{path});
 
            cnxFile =  CnxReader.read(this.path);
            clusters =cnxFile.getClusterModel();
            // Without a cluster model the task stops here, leaving the source, transforms and
            // compounds untouched.
            if (clusters == null)
                return;
            spectrum = new Spectrum(cnxFile.getSpectrumData());
            compounds = clusters.getCompounds();

            model.setSourcePath(path);
            model.setIdealTransformsMp(clusters);
            model.setIdealTransformsSpectrum(spectrum);
            // The same compound set fills both the compound source and the selected compounds.
            model.setCompoundSource(BatchEditModel.createMpSet(compounds));
            model.setCompounds(compounds);
        }
    }
    
}
