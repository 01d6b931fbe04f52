package bratenia.utils.expression;

import bratenia.utils.exceptions.EvaluationException;

/**
 * Thrown when an expression meets a variable it has no value for.
 */
public class ExpressionException extends EvaluationException
{
    public ExpressionException(String message)
    {
        super(message);
    }
}
