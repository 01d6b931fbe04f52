/*
 * Opens a sample bundled with the application in the Profiler. The resource is copied to a
 * temporary .cnx file, FileOpener opens that copy, and the copy is then deleted. Change events are
 * held back for the whole open, and any I/O failure is shown in an alert.
 */
package bratenia.ccma.profiler2.workspace.samples.loaders;

import bratenia.ccma.application.samples.params.SampleParams;
import bratenia.ccma.application.tools.files.FileOpener;
import bratenia.ccma.common.core.io.SampleLoader;
import bratenia.ccma.core.ui.dialog.Alerts;
import bratenia.ccma.profiler2.BatchContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Opens a sample .cnx shipped with the application in the Profiler, as a new document that has no file yet.
 */
public final class ProfileSampleLoader implements SampleLoader
{
    private final BatchContext context;
    private final SampleParams params;

    public ProfileSampleLoader(BatchContext context, SampleParams params)
    {
        this.context = context;
        this.params = params;
    }

    @Override
    public void load()
    {
        // The leading slash makes the lookup start at the classpath root, not at this class's
        // package.
        try (InputStream in = ProfileSampleLoader.class.getResourceAsStream("/" + params.getResource())) {
            if (in == null)
                throw new IOException("the sample " + params.getResource() + " is not in this build");
            Path copy = Files.createTempFile("sample", ".cnx");
            // The finally block always runs endOperation, even when the copy or open fails;
            // otherwise the operation count would never return to zero and events would stay held
            // back.
            context.getSession().beginOperation("sample");
            try {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
                if (new FileOpener().open(context, copy)) {
                    // The document keeps no file, since the copy it was read from is deleted
                    // below.
                    context.getSession().setFile(null);
                    context.getStatusBar().showMessage("Opened the sample " + params.getResource());
                }
            }
            finally {
                context.getSession().endOperation("sample");
                Files.delete(copy);
            }
        }
        catch (IOException e) {
            // A missing resource ends up here as well, through the IOException thrown above.
            Alerts.show(context.getOwnerWindow(), e.getMessage(), "Sample", Alerts.ERROR, false);
        }
    }
}
