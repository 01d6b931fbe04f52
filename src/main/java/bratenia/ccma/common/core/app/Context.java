package bratenia.ccma.common.core.app;

/**
 * A tool's document window, as the application's services see it.
 */
public interface Context
{
}
