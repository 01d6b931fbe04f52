package bratenia.ccma.app.util;

import bratenia.utils.logging.Log;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Shows a folder in the system's file manager.
 */
public final class FileExplorer
{
    private FileExplorer()
    {
    }

    /** Opens the folder in the file manager, in the background; says so in the log where it can't. */
    public static void reveal(URI folder)
    {
        Thread thread = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
                    throw new IOException("no file manager");
                Desktop.getDesktop().open(new File(folder));
            }
            catch (IOException | RuntimeException e) {
                Log.info("cannot show " + folder + ": " + e.getMessage());
            }
        }, "reveal");
        thread.setDaemon(true);
        thread.start();
    }
}
