package bratenia.ccma.common.ui.data;

/**
 * What a compound view shows: the text of its query (e.g. "@ 1.30 .. 1.35" for the compounds at those ppm).
 */
public final class Dataset
{
    private final String text;

    public Dataset(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
