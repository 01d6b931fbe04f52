package bratenia.ccma.core.app.action;

/**
 * How a file action ended.
 */
public enum Outcome
{
    SUCCESS, FAILURE
}
