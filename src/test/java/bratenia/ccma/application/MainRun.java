package bratenia.ccma.application;

import bratenia.ccma.application.tools.ProcessingToolListener;
import bratenia.ccma.application.tools.ProfileManager;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper run in a JVM of its own: starts {@link Main} with the given arguments, prints the title of the window that opens, then closes it.
 */
public final class MainRun
{
    public static void main(String[] args)
    {
        ProfileManager.getInstance().addListener(new ProcessingToolListener()
        {
            @Override
            public void toolOpened(ProcessingTool tool)
            {
                // Every window is printed, not only the new tool's, so a window still showing
                // appears again under a later tool.
                for (Window w : Window.getWindows())
                    System.out.println("opened " + tool + ": " + ((Stage) w).getTitle() + " showing=" + w.isShowing());
                // The hide is posted so the listener returns first. Closing every window is what
                // lets the program end.
                Platform.runLater(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
            }

            @Override
            public void toolClosed(ProcessingTool tool)
            {
                // Whether the manager still counts the tool as running once it has closed.
                System.out.println("closed " + tool + " running=" + ProfileManager.getInstance().isRunning(tool));
            }
        });
        Main.main(args);
    }
}
