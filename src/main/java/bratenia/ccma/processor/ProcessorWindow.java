package bratenia.ccma.processor;

import bratenia.ccma.core.model.spectrum.Spectrum;

import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * The Processor's window: the spectrum it was given, drawn on a ppm axis that runs from right to left.
 */
public final class ProcessorWindow
{
    private final Stage stage;
    private final String title;
    private final Canvas canvas = new Canvas();
    private Spectrum spectrum;

    public ProcessorWindow(Stage stage)
    {
        this.stage = stage;
        this.title = stage.getTitle();
        Pane pane = new Pane(canvas);
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        canvas.widthProperty().addListener(o -> draw());
        canvas.heightProperty().addListener(o -> draw());
        stage.setScene(new Scene(pane, 900, 600));
    }

    /** Shows the spectrum under the name. */
    public void open(Spectrum spectrum, String name)
    {
        this.spectrum = spectrum;
        stage.setTitle(title + " - " + name);
        draw();
        stage.toFront();
    }

    /** The spectrum shown, or null. */
    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    private void draw()
    {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight(), m = 20;
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (spectrum == null || w < 2 * m || h < 2 * m)
            return;
        double[] data = spectrum.getData();
        double max = 1e-12, min = 0;
        for (double d : data) {
            max = Math.max(max, d);
            min = Math.min(min, d);
        }
        g.setStroke(Color.BLACK);
        g.beginPath();
        for (int i = 0; i < data.length; i++) {
            double x = m + i * (w - 2 * m) / (data.length - 1), y = h - m - (data[i] - min) / (max - min) * (h - 2 * m);
            if (i == 0)
                g.moveTo(x, y);
            else
                g.lineTo(x, y);
        }
        g.stroke();
    }
}
