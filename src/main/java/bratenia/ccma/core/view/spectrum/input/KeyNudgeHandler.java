package bratenia.ccma.core.view.spectrum.input;

import bratenia.ccma.profiler2.BatchContext;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

/**
 * Turns the arrow keys pressed on a node into nudges: up and down (directions +1 and -1) and left and right (+1 and -1,
 * the ppm axis running from right to left). With the modifiers of the extra key combination held, a nudge is a fine
 * one. The key events a nudge fires itself while it runs pass through.
 */
public abstract class KeyNudgeHandler implements EventHandler<KeyEvent>
{
    protected final BatchContext context;
    private final KeyCodeCombination extra;
    private boolean fine;
    private boolean handling;

    /** @param extra the modifiers of a fine nudge (its key code is not used), or null */
    protected KeyNudgeHandler(BatchContext context, KeyCodeCombination extra)
    {
        this.context = context;
        this.extra = extra;
    }

    /** Takes the arrow keys pressed on the node, before the node's own handling. */
    public void install(Node node)
    {
        node.addEventFilter(KeyEvent.KEY_PRESSED, this);
    }

    public void uninstall(Node node)
    {
        node.removeEventFilter(KeyEvent.KEY_PRESSED, this);
    }

    @Override
    public void handle(KeyEvent event)
    {
        KeyCode code = event.getCode();
        if (handling || event.getEventType() != KeyEvent.KEY_PRESSED || !code.isArrowKey() || code.isKeypadKey())
            return;
        fine = extra != null && new KeyCodeCombination(code, extra.getShift(), extra.getControl(), extra.getAlt(), extra.getMeta(), extra.getShortcut()).match(event);
        if (!fine && (event.isShiftDown() || event.isControlDown() || event.isAltDown() || event.isMetaDown() || event.isShortcutDown()))
            return;
        event.consume();
        handling = true;
        try {
            if (code == KeyCode.UP)
                up(1);
            else if (code == KeyCode.DOWN)
                down(-1);
            else if (code == KeyCode.LEFT)
                left(1);
            else
                right(-1);
        }
        finally {
            handling = false;
        }
    }

    protected abstract void down(double direction);

    protected abstract void left(double direction);

    protected abstract void up(double direction);

    protected abstract void right(double direction);

    /** Whether the key being handled asks for a fine nudge. */
    protected boolean isFine()
    {
        return fine;
    }
}
