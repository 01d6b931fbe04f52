package bratenia.ccma.processor.state.keys;

/**
 * The properties of the Processor's session that listeners can follow.
 */
public enum ProcessorProperty
{
    SPECTRUM, MODIFIED, LOCKED, MODULET_INSTALLED
}
