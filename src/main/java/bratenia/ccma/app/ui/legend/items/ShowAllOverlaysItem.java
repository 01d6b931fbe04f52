package bratenia.ccma.app.ui.legend.items;

import bratenia.ccma.app.ui.legend.LegendEntryBase;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.peak.ImageLoader;

import javafx.scene.Node;

/**
 * The legend button that hides every line of a group, or shows them all when none is shown; it acts on the group of
 * the legend category whose header holds it.
 */
public class ShowAllOverlaysItem extends LegendItem
{
    public ShowAllOverlaysItem(Object groupKey)
    {
        setText(BatchLabels.legendShowHideAllOverlaysActionName$);
        setIcon(ImageLoader.load("/graphics/icons/common/legend/24x24/check.all.png"));
        setOnAction(event -> {
            Node node = event.getSource() instanceof Node ? (Node) event.getSource() : null;
            while (node != null && !(node instanceof LegendEntryBase))
                node = node.getParent();
            if (node == null)
                return;
            LineModel lines = ((LegendEntryBase) node).getLineModel();
            if (!lines.hasGroup(groupKey))
                return;
            boolean anyShown = lines.getLines(groupKey).stream().anyMatch(lines::isVisible);
            for (Object line : lines.getLines(groupKey))
                lines.setVisible(line, !anyShown);
        });
    }
}
