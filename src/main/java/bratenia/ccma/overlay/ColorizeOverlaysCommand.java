/*
 * Recolors every line registered under the overlay key in the controller's line model. It either
 * steps through the line model's palette from its start, or gives all lines the one color stored
 * in preferences under the controller's name.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.legend.lines.PaletteCycler;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import javafx.scene.paint.Color;

public final class ColorizeOverlaysCommand extends Task {

    private final OverlayHost host;
    private final boolean cycleColors;

    public ColorizeOverlaysCommand(final OverlayHost host, final boolean cycleColors) {
        super(true, false);
        Preconditions.checkNotNull(host);
        this.cycleColors = cycleColors;
        this.host = host;
    }

    @Override
    public void run() {
        super.run();
        final Object key = OverlayController.OVERLAY_KEY;
        final LineModel lines = host.getController().getLineModel();
        final Color soloRgb = Preferences.getColor(host.getController().getName());
        final Iterator<Color> iterator;
        if (cycleColors) {
            final PaletteCycler colors = lines.getColorCycler();
            // Restarting the cycler means each run gives the first line the same palette color,
            // and the colors follow in the same order.
            colors.reset();
            iterator = colors;
        } else {
            // A one-element cycle never runs out, so every line gets the preference color however
            // many lines there are.
            iterator = Iterables.cycle(soloRgb).iterator();
        }
        for (final Object line : lines.getLines(key)) {
            lines.setColor(line, iterator.next());
        }
    }
}
