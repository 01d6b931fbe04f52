package bratenia.ccma.peak;

import java.io.InputStream;

import javafx.scene.Node;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

/**
 * Loads the application's images from its resources; an image that isn't there loads as a blank 16x16 placeholder.
 */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    public static Image load(String resource)
    {
        try (InputStream in = ImageLoader.class.getResourceAsStream(resource)) {
            if (in != null)
                return new Image(in);
        }
        catch (java.io.IOException e) {
            // a placeholder follows
        }
        return new WritableImage(16, 16);
    }

    public static Node loadIcon(String resource)
    {
        return new ImageView(load(resource));
    }

    /** The effect shown on an icon under the mouse. */
    public static Effect hoverEffect()
    {
        return new ColorAdjust(0, 0, 0.3, 0);
    }
}
