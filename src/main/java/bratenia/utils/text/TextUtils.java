package bratenia.utils.text;

import java.nio.file.Path;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Text helpers.
 */
public final class TextUtils
{
    private static final String ELLIPSIS = "\u2026";

    private TextUtils()
    {
    }

    /** The text, shortened in its middle with an ellipsis until it fits the width in the font. */
    public static String ellipsize(String text, double width, Font font)
    {
        Text measure = new Text(text);
        measure.setFont(font);
        if (measure.getLayoutBounds().getWidth() <= width)
            return text;
        int keep = text.length();
        String shortened;
        do {
            keep--;
            shortened = text.substring(0, (keep + 1) / 2) + ELLIPSIS + text.substring(text.length() - keep / 2);
            measure.setText(shortened);
        }
        while (keep > 0 && measure.getLayoutBounds().getWidth() > width);
        return shortened;
    }

    /** The path's file name. */
    public static String fileName(Path path)
    {
        return path.getFileName().toString();
    }

    /**
     * The name with the extension (without its dot) added, unless it has it already.
     * @param replaced an extension to take off first, or null
     */
    public static String withExtension(String name, String extension, String replaced)
    {
        if (replaced != null && name.endsWith("." + replaced))
            name = name.substring(0, name.length() - replaced.length() - 1);
        return name.endsWith("." + extension) ? name : name + "." + extension;
    }

    /** The text with the arguments put in, as {@link String#format}. */
    public static String format(String format, Object[] args)
    {
        return String.format(format, args);
    }

    /**
     * Breaks the text into lines of at most width characters at spaces.
     * @param tolerance how far past the width a word may run before it goes to the next line
     */
    public static String wrapText(String text, int width, int tolerance)
    {
        StringBuilder out = new StringBuilder();
        int line = 0;
        for (String word : text.split(" ")) {
            if (line > 0 && line + 1 + word.length() > width + tolerance) {
                out.append('\n');
                line = 0;
            }
            else if (line > 0 || out.length() > 0) {
                out.append(' ');
                line++;
            }
            out.append(word);
            line += word.length();
        }
        return out.toString();
    }
}
