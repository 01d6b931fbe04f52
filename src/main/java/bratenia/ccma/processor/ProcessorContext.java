package bratenia.ccma.processor;

import bratenia.ccma.processor.session.ProcessorSession;

/**
 * The Processor's document window.
 */
public abstract class ProcessorContext
{
    public abstract ProcessorSession getSession();
}
