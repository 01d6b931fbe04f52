package bratenia.ccma.overlay;

import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.status.io.ReadResult;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.utils.fx.UiThread;
import bratenia.utils.task.Task;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Adds the spectra of {@code .cnx} files as overlays: each goes into the {@link OverlayModel} and, with its file and
 * colour (the next palette colour when automatic colour is on, else the overlays' single colour), into the legend's
 * line model, from which it is removed with the overlay.
 */
public final class AddOverlayCommand extends Task
{
    private final OverlayHost host;
    private final List<Path> files;

    public AddOverlayCommand(OverlayHost host, List<Path> files)
    {
        super(false, false);
        Preconditions.checkNotNull(host);
        this.host = host;
        this.files = List.copyOf(files);
    }

    @Override
    public void run()
    {
        super.run();
        for (Path file : files) {
            CnxContents contents = CnxReader.read(file);
            if (contents == null)
                ReadResult.report(CnxReader.check(file), host.getWindow());
            else
                UiThread.runAndWait(() -> add(file, new Spectrum(contents)));
        }
    }

    private void add(Path file, Spectrum spectrum)
    {
        OverlayController controller = host.getController();
        OverlayModel overlays = controller.getOverlays();
        LineModel lines = controller.getLineModel();
        String name = file.getFileName().toString();
        Color color = controller.isAutoColor() ? lines.getColorCycler().next() : Preferences.getColor(controller.getName());
        OverlayId id = overlays.add(name, spectrum, file);
        lines.addLine(id, OverlayController.OVERLAY_KEY, name, "", color, true, file);
        overlays.addListener(new OverlayListenerAdapter()
        {
            @Override
            public void overlayRemoved(OverlayId removed)
            {
                if (removed.equals(id)) {
                    overlays.removeListener(this);
                    lines.removeLine(id);
                }
            }
        });
    }
}
