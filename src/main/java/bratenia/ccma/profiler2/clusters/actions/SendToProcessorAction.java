/*
 * Looks up the Processor document through ProfileManager and opens the session's spectrum in it,
 * named after the session file. The task cancels itself when no Processor is open or no spectrum
 * is loaded.
 */
package bratenia.ccma.profiler2.clusters.actions;

import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.tools.ProfileManager;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler2.BatchContext;
import bratenia.utils.task.Task;

/**
 * Hands a copy of the open spectrum to the running Processor.
 */
public final class SendToProcessorAction extends Task
{
    private final BatchContext context;

    public SendToProcessorAction(BatchContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        ProcessorWindow processor = (ProcessorWindow) ProfileManager.getInstance().getDocument(ProcessingTool.PROCESSOR);
        Spectrum spectrum = context.getSession().getSpectrum();
        if (processor == null || spectrum == null) {
            setCancelled(true);
            return;
        }
        java.nio.file.Path file = context.getSession().getFile();
        // A new Spectrum is built from the session's spectrum; a session with no file is named
        // "untitled".
        processor.open(new Spectrum(spectrum), file == null ? "untitled" : file.getFileName().toString());
    }
}
