package bratenia.ccma.common.text;

/**
 * The helpers of the texts classes ({@code Messages} and the like), which extend this class. A text with two forms
 * holds both, separated by {@code "||"}: the first is chosen by {@code false}, the second by {@code true}.
 */
public class PeakStrings
{
    private static final String FORMS = "||";

    protected PeakStrings()
    {
    }

    /** {@link String#format}: a literal percent sign is written {@code %%}. */
    public static String printf(String format, Object... args)
    {
        return String.format(format, args);
    }

    /** The first form of the text; a text without two forms is returned as it is. */
    public static String singular(String text)
    {
        int i = text.indexOf(FORMS);
        return i < 0 ? text : text.substring(0, i);
    }

    /** The second form of the text; a text without two forms is returned as it is. */
    public static String plural(String text)
    {
        int i = text.indexOf(FORMS);
        return i < 0 ? text : text.substring(i + FORMS.length());
    }

    public static String pluralize(String text, boolean plural)
    {
        return plural ? plural(text) : singular(text);
    }
}
