package bratenia.utils.progress;

/**
 * Asked by long computations whether the user has cancelled them.
 */
@FunctionalInterface
public interface CancelFlag
{
    CancelFlag NONE = () -> false;

    boolean isCancelled();
}
