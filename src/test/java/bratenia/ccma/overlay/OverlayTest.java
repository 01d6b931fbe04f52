package bratenia.ccma.overlay;

import bratenia.ccma.app.graph.core.plots.LineBase;
import bratenia.ccma.app.ui.legend.LegendEntryBase;
import bratenia.ccma.application.SketchBook;
import bratenia.ccma.application.settings.Preferences;
import bratenia.ccma.common.gui.action.item.LegendItem;
import bratenia.ccma.common.ui.color.ColorPickerWrapper;
import bratenia.ccma.common.ui.controls.fields.NumberField;
import bratenia.ccma.core.BatchLabels;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.control.ActionButtonBase;
import bratenia.ccma.legend.lines.LineModel;
import bratenia.ccma.legend.ui.LegendEntry;
import bratenia.ccma.profiler2.SpectrumPlot;
import bratenia.ccma.profiler2.session.ProfileSession;
import bratenia.ccma.ui.legend.widget.ContextWidget;
import bratenia.utils.fx.UiThread;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The overlay jobs through a small host around a real session and the Profiler's plot: add, show, scale, colour, remove. */
class OverlayTest
{
    /** A document widget as the Profiler window makes it: plot, overlay layer, state updater and legend. */
    static final class TestHost extends OverlayHost
    {
        final ProfileSession session = new ProfileSession();
        final SpectrumPlot plot = new SpectrumPlot(session);
        final OverlayController controller = new OverlayController(true, "profiler.color.overlaylines") { };
        final OverlayLinesLayer layer;
        final OverlayStateUpdater updater;
        final OverlayLegendController legend;
        final Stage stage = new Stage();
        int modified;

        TestHost(CnxContents sample)
        {
            super(new SketchBook(ContextWidget.Module.PROFILER));
            session.setSpectrum(new Spectrum(sample), "profiler.cnx");
            session.setClusterModel(sample.getClusterModel());
            controller.setReference(session.getSpectrum());
            layer = new OverlayLinesLayer(this);
            updater = new OverlayStateUpdater(this);
            legend = new OverlayLegendController(this);
            legend.addCategory(OverlayController.OVERLAY_KEY);
            plot.addLayer(layer);
            stage.setScene(new Scene(new BorderPane(plot, null, legend.getPane(), null, null), 900, 600));
            stage.show();
        }

        @Override
        public OverlayController getController()
        {
            return controller;
        }

        @Override
        public OverlayLinesLayer getLinesLayer()
        {
            return layer;
        }

        @Override
        public SpectrumPlot getPlot()
        {
            return plot;
        }

        @Override
        public Window getWindow()
        {
            return stage;
        }

        @Override
        public void markModified()
        {
            modified++;
        }
    }

    @TempDir
    Path dir;
    private CnxContents sample;
    private TestHost host;

    @BeforeAll
    static void startFx()
    {
        try {
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void open()
    {
        sample = CnxReader.read(Path.of("src/main/resources/profiler.cnx"));
        host = fx(() -> new TestHost(sample));
    }

    @AfterEach
    void close()
    {
        fx(() -> {
            host.legend.dispose();
            host.layer.dispose();
            host.stage.close();
            return null;
        });
    }

    static <T> T fx(Callable<T> work)
    {
        AtomicReference<T> result = new AtomicReference<>();
        UiThread.runAndWait(() -> {
            try {
                result.set(work.call());
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /** Waits until the condition holds on the FX thread (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200; i++) {
            if (fx(condition::getAsBoolean))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }

    /** A .cnx of the sample's spectrum with its points times the factor. */
    private Path file(String name, double factor)
    {
        Spectrum s = new Spectrum(sample);
        double[] data = s.getData().clone();
        for (int i = 0; i < data.length; i++)
            data[i] *= factor;
        s.setData(data);
        return write(name, s);
    }

    private Path write(String name, Spectrum s)
    {
        Path path = dir.resolve(name);
        try {
            CnxReader.write(path, new CnxContents(s, sample.getClusterModel()));
        }
        catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }

    private List<OverlayId> add(Path... files) throws InterruptedException
    {
        int before = fx(() -> host.controller.getOverlays().size());
        new AddOverlayCommand(host, List.of(files)).run();
        await(() -> host.plot.getShownLines().size() == before + files.length);
        return fx(() -> new ArrayList<>(host.controller.getOverlays().getIds()));
    }

    private OverlayLine line(OverlayId id)
    {
        return fx(() -> (OverlayLine) host.layer.getPlots().stream().filter(l -> l.getKey().equals(id)).findFirst().orElse(null));
    }

    private double value(OverlayId id, int index)
    {
        return fx(() -> line(id).getCurve(null).evaluate(index));
    }

    private LegendEntryBase category()
    {
        return host.legend.getEntry(OverlayController.OVERLAY_KEY);
    }

    private LegendEntry row(OverlayId id)
    {
        return fx(() -> category().getEntry(id));
    }

    private int peak()
    {
        double[] d = host.session.getSpectrum().getData();
        int best = 0;
        for (int i = 1; i < d.length; i++)
            if (d[i] > d[best])
                best = i;
        return best;
    }

    /** Clicks the category's header button of that name. */
    private void clickHeader(String name)
    {
        fx(() -> {
            for (Node n : category().lookupAll(".button"))
                if (n instanceof ActionButtonBase && ((ActionButtonBase) n).getTooltip() != null
                    && name.equals(((ActionButtonBase) n).getTooltip().getText())) {
                    ((ActionButtonBase) n).fire();
                    return null;
                }
            throw new AssertionError("no button " + name);
        });
    }

    private Color swatch(OverlayId id)
    {
        return fx(() -> ((ColorPickerWrapper) row(id).colorPropertyValue().get()).getPicker().getColor());
    }

    private Stage dialog(String title) throws InterruptedException
    {
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    private static <T extends Node> T find(Parent root, Class<T> type)
    {
        for (Node n : root.lookupAll("*"))
            if (type.isInstance(n))
                return type.cast(n);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static Button okButton(Stage stage)
    {
        for (Node n : stage.getScene().getRoot().lookupAll(".button"))
            if ("OK".equals(((Button) n).getText()))
                return (Button) n;
        throw new AssertionError("no OK");
    }

    @Test
    void addedOverlaysAreMappedAndScaledByTheirRatio() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("half.cnx", 0.5));
        int p = peak();
        double ref = host.session.getSpectrum().getData()[p];
        assertEquals(ref, value(ids.get(0), p), 1e-6 * ref);
        assertEquals(0.5 * ref, value(ids.get(1), p), 1e-6 * ref);
        fx(() -> {
            host.controller.getScaleMap().setRatio(ids.get(1), 2.0);
            return null;
        });
        assertEquals(ref, value(ids.get(1), p), 1e-6 * ref);
        assertEquals(2, fx(() -> host.layer.getPlots().size()));
        assertTrue(host.modified >= 2);
    }

    @Test
    void legendListsEachOverlayWithItsColour() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        LineModel lines = host.controller.getLineModel();
        for (OverlayId id : ids) {
            assertNotNull(row(id));
            assertEquals(fx(() -> host.controller.getOverlays().getName(id)), fx(() -> row(id).getNameLabel().getText()));
            assertEquals(fx(() -> lines.getColor(id)), swatch(id));
            assertEquals(lines.getColor(id), fx(() -> line(id).getColor(Color.BLACK)));
        }
        assertEquals(dir.resolve("b.cnx"), lines.getPath(ids.get(1)));
    }

    @Test
    void hideOneThenHideAllAndShowAll() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        fx(() -> {
            find(row(ids.get(0)), CheckBox.class).fire();
            return null;
        });
        await(() -> host.plot.getShownLines().size() == 1 && host.plot.getShownLines().get(0).getKey().equals(ids.get(1)));
        clickHeader(BatchLabels.legendShowHideAllOverlaysActionName$);
        await(() -> host.plot.getShownLines().isEmpty());
        clickHeader(BatchLabels.legendShowHideAllOverlaysActionName$);
        await(() -> host.plot.getShownLines().size() == 2);
    }

    @Test
    void colourizeGivesDistinctColoursThenOneColour() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8), file("c.cnx", 0.6));
        Color single = Preferences.getColor("profiler.color.overlaylines");
        LineModel lines = host.controller.getLineModel();
        for (OverlayId id : ids)
            assertEquals(single, fx(() -> lines.getColor(id)));
        clickHeader(BatchLabels.legendAutoColorAllOverlaysActionName$);
        await(() -> new HashSet<>(List.of(lines.getColor(ids.get(0)), lines.getColor(ids.get(1)), lines.getColor(ids.get(2)))).size() == 3);
        assertEquals(fx(() -> lines.getColor(ids.get(2))), swatch(ids.get(2)));
        clickHeader(BatchLabels.legendSingleColorAllOverlaysActionName$);
        await(() -> ids.stream().allMatch(id -> lines.getColor(id).equals(single)));
    }

    @Test
    void automaticColourGivesNewOverlaysPaletteColours() throws InterruptedException
    {
        host.controller.setAutoColor(true);
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8));
        LineModel lines = host.controller.getLineModel();
        assertNotEquals(fx(() -> lines.getColor(ids.get(0))), fx(() -> lines.getColor(ids.get(1))));
    }

    @Test
    void sliderScalesTheDrawnLine() throws InterruptedException
    {
        OverlayId id = add(file("a.cnx", 1.0)).get(0);
        int p = peak();
        double before = value(id, p);
        fx(() -> {
            row(id).getSlider().setValue(1.5);
            return null;
        });
        assertEquals(1.5 * before, value(id, p), 1e-6 * before);
        assertEquals(1.5, host.controller.getOverlays().getRatio(id), 1e-12);
    }

    @Test
    void manualRatioAboveTheMaximumIsRefused() throws InterruptedException
    {
        OverlayId id = add(file("a.cnx", 1.0)).get(0);
        host.execute(new ScalingRatioCommand(host, id));
        Stage stage = dialog(BatchLabels.scalingRatioDialogTitle$);
        fx(() -> {
            find(stage.getScene().getRoot(), NumberField.class).setText("1000");
            return null;
        });
        assertTrue(fx(() -> okButton(stage).isDisabled()));
        fx(() -> {
            find(stage.getScene().getRoot(), NumberField.class).setText("3");
            assertFalse(okButton(stage).isDisabled());
            okButton(stage).fire();
            return null;
        });
        await(() -> host.controller.getOverlays().getRatio(id) == 3.0);
        int p = peak();
        assertEquals(3 * host.session.getSpectrum().getData()[p], value(id, p), 1e-6);
        assertEquals(3.0, fx(() -> row(id).getSlider().getValue()), 1e-12);
    }

    @Test
    void removeOneThenAllTakesRowsAndLines() throws InterruptedException
    {
        List<OverlayId> ids = add(file("a.cnx", 1.0), file("b.cnx", 0.8), file("c.cnx", 0.6));
        fx(() -> {
            ((LegendItem) row(ids.get(1)).getItems().get(0)).fire(new ActionEvent());
            return null;
        });
        await(() -> host.plot.getShownLines().size() == 2);
        assertNull(row(ids.get(1)));
        assertFalse(host.controller.getLineModel().containsLine(ids.get(1)));
        assertEquals(2, fx(() -> host.layer.getPlots().size()));
        clickHeader(BatchLabels.legendRemoveAllOverlaysActionName$);
        await(() -> host.plot.getShownLines().isEmpty() && host.layer.getPlots().isEmpty());
        assertEquals(0, host.controller.getOverlays().size());
        assertFalse(fx(() -> category().isVisible()));
    }

    @Test
    void overlayAtAnotherFieldStrengthMapsToTheSamePpm() throws InterruptedException
    {
        Spectrum ref = host.session.getSpectrum();
        double freq = 400.0, sw = ref.getSweepWidth() / ref.getFrequency() * freq;
        int n = 2 * ref.getSize();
        double offset = 2 * ref.getOffset() + 10;
        double[] data = new double[n];
        Spectrum probe = new Spectrum(data, null, freq, sw, offset);
        for (int j = 0; j < n; j++) {
            double x = ref.convert(bratenia.ccma.core.units.Unit.PPM, bratenia.ccma.core.units.Unit.PTS, probe.toPpm(j));
            data[j] = new bratenia.ccma.core.fit.curve.model.DataSignal(ref.getData()).evaluate(x);
        }
        OverlayId id = add(write("400.cnx", new Spectrum(data, null, freq, sw, offset))).get(0);
        int p = peak();
        for (int i : new int[] { p, p + 3, p - 40 })
            assertEquals(ref.getData()[i], value(id, i), 1e-6 * ref.getData()[p]);
    }
}
