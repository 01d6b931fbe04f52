/*
 * Splits the markup at each [kind|text] match into Text nodes of one TextFlow: the plain runs
 * between matches are added as they are, and the matched text, stripped, is bold when the kind is
 * "bold" and underlined for any other kind.
 */
package bratenia.ccma.core.ui.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Turns a text with markup into a text flow: {@code [bold|text]} is bold, {@code [url|text]} shows the text of a link.
 */
public final class MarkupParser
{
    /**
     * Neither group may contain ], so markup can't nest, and a [ with no closing match stays plain
     * text.
     */
    private static final Pattern MARKUP = Pattern.compile("\\[([^|\\]]*)\\|([^\\]]*)\\]");

    private MarkupParser()
    {
    }

    public static TextFlow parse(String markup)
    {
        TextFlow flow = new TextFlow();
        Matcher m = MARKUP.matcher(markup);
        int at = 0;
        while (m.find()) {
            flow.getChildren().add(new Text(markup.substring(at, m.start())));
            Text part = new Text(m.group(2).strip());
            if ("bold".equals(m.group(1)))
                part.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
            else
                part.setUnderline(true);
            flow.getChildren().add(part);
            at = m.end();
        }
        flow.getChildren().add(new Text(markup.substring(at)));
        return flow;
    }
}
