package bratenia.utils.exceptions;

/**
 * Thrown when a formula cannot be evaluated, e.g. for want of a variable's value.
 */
public class EvaluationException extends Exception
{
    public EvaluationException(String message)
    {
        super(message);
    }
}
