package bratenia.ccma.legend.lines;

/**
 * Told when the lines of a legend group are added, removed or reordered.
 */
public interface ContentsListener
{
    void contentsChanged(Object owner);
}
