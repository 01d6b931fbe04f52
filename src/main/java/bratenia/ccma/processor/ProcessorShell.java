package bratenia.ccma.processor;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;

/**
 * The Processor's window, with its state: whether a task has locked the spectrum.
 */
public final class ProcessorShell extends Stage
{
    private final State state = new State();

    public State state()
    {
        return state;
    }

    /** The state of the window. */
    public static final class State
    {
        private final BooleanProperty locked = new SimpleBooleanProperty();

        public BooleanProperty lockedProperty()
        {
            return locked;
        }
    }
}
