/*
 * Opens a CNX spectrum in the Processor. run takes the file named in the options or, without one,
 * asks the user through choose. It checks the file with CnxReader, reports a failed check in the
 * processor's window, and hands a spectrum read from the file to the processor's open on the UI
 * thread. A cancelled choice or a failed check marks the task cancelled.
 */
package bratenia.ccma.processor.view.actions.file;

import bratenia.ccma.application.document.options.OpenOptions;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.core.ui.file.FileChooserSpec;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.utils.concurrent.Computation;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

import java.nio.file.Path;

/**
 * Opens a CNX file in the Processor: the file of the options ("opened.file"), or the one the user chooses.
 */
public class OpenFileAction extends Task
{
    private final ProcessorContext processor;
    private final OpenOptions options;

    public OpenFileAction(ProcessorContext processor, OpenOptions options)
    {
        super(false, false);
        this.processor = processor;
        this.options = options;
    }

    @Override
    public void run()
    {
        super.run();
        Path file = options.getFile();
        // choose shows a dialog, so it is run through a Computation, whose execute returns its
        // result.
        if (file == null)
            file = new Computation<Path>()
            {
                @Override
                public Path compute()
                {
                    return choose();
                }
            }.execute();
        ReadResult result = file == null ? null : CnxReader.check(file);
        // A null result means the user cancelled: nothing is reported, but the task is still
        // cancelled.
        if (result != ReadResult.SUCCESS) {
            if (result != null)
                ReadResult.report(result, processor.getWindow());
            setCancelled(true);
            return;
        }
        Spectrum spectrum = new Spectrum(CnxReader.read(file));
        String name = file.getFileName().toString();
        // open changes the window, so it runs on the UI thread.
        UiThread.run(() -> processor.open(spectrum, name));
    }

    /** Asks for the file to open, on the FX thread; null when the user cancels. */
    protected Path choose()
    {
        FileChooserSpec chooser = new FileChooserSpec(processor.getWindow());
        chooser.setTitle("Open a CNX spectrum");
        chooser.getFilters().add(FileChooserSpec.CNX_FILTER);
        chooser.setSelectedFilter(FileChooserSpec.CNX_FILTER);
        return chooser.showOpen(processor.getWindow());
    }
}
