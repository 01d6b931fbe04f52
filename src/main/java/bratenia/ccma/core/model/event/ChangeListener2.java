package bratenia.ccma.core.model.event;

/**
 * Told of a change of a model, with the key of what changed.
 */
@FunctionalInterface
public interface ChangeListener2
{
    void stateChanged(Object key);
}
