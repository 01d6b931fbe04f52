package bratenia.ccma.ui.legend.figure;

/**
 * The state a widget's figure (its plot) is drawn from.
 */
public interface FigureContext
{
}
