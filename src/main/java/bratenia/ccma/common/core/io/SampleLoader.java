package bratenia.ccma.common.core.io;

/**
 * Loads a sample data set into a tool's window.
 */
@FunctionalInterface
public interface SampleLoader
{
    void load();
}
