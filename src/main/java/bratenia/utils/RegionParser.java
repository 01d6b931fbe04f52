package bratenia.utils;

import bratenia.utils.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers: blank checks, formatting, log banners and the ranges text ("low:high" pairs separated by commas).
 */
public final class RegionParser
{
    private static final int HEADER_WIDTH = 72;

    private RegionParser()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s)
    {
        return s == null || s.isBlank();
    }

    public static String format(String format, Object... args)
    {
        return String.format(format, args);
    }

    /** A log banner: the title centred in a line of dashes, or a plain line of dashes for null. */
    public static String header(String title)
    {
        String t = title == null ? "" : title;
        int left = Math.max(0, (HEADER_WIDTH - t.length()) / 2);
        return "-".repeat(left) + t + "-".repeat(Math.max(0, HEADER_WIDTH - left - t.length()));
    }

    /** Reads the ranges written by {@link Range#describe()}; a blank text holds none. */
    public static Range[] parse(String text)
    {
        List<Range> ranges = new ArrayList<>();
        if (!isBlank(text))
            for (String item : text.split(",")) {
                if (item.isBlank())
                    continue;
                String[] bounds = item.split(":");
                if (bounds.length != 2)
                    throw new IllegalArgumentException("not a range: " + item);
                ranges.add(new Range(Double.parseDouble(bounds[0].strip()), Double.parseDouble(bounds[1].strip())));
            }
        return ranges.toArray(new Range[0]);
    }

    /** The text cut or padded with spaces to the width: on the right when left-aligned, else on the left. */
    public static String pad(String text, int width, boolean leftAligned)
    {
        String t = text.length() > width ? text.substring(0, width) : text;
        String fill = " ".repeat(width - t.length());
        return leftAligned ? t + fill : fill + t;
    }
}
