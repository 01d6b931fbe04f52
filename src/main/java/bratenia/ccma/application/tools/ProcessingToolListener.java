package bratenia.ccma.application.tools;

import bratenia.ccma.application.ProcessingTool;

/**
 * Told when a tool's window opens or closes.
 */
public interface ProcessingToolListener
{
    void toolOpened(ProcessingTool tool);

    void toolClosed(ProcessingTool tool);
}
