package bratenia.ccma.core.model.compounds;

/**
 * A {@link ProfileListener} for subclasses to fill in.
 */
public abstract class ProfileChangeListener implements ProfileListener
{
}
