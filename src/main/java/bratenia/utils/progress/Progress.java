package bratenia.utils.progress;

/**
 * Told how far a long computation has come, as a fraction from 0 to 1.
 */
@FunctionalInterface
public interface Progress
{
    Progress NONE = fraction -> { };

    void setValue(double fraction);
}
