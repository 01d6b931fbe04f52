package bratenia.ccma.ui.legend.display;

/**
 * The state a widget's display is drawn from.
 */
public interface DisplayContext
{
}
