package bratenia.ccma;

import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.application.tools.ProfileManager;
import bratenia.utils.fx.UiThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helpers for work on the JavaFX thread: start the toolkit, run and wait, find nodes and windows. */
public final class FxTestSupport
{
    private FxTestSupport()
    {
    }

    public static void startFx()
    {
        try {
            // The toolkit can start only once per JVM. A later call throws IllegalStateException,
            // which is ignored, so every test class may call this.
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Without this, hiding the last window would end the toolkit, and it could not be started
        // again in this JVM.
        Platform.setImplicitExit(false);
    }

    /**
     * Checked exceptions come back wrapped in IllegalStateException; unchecked ones are rethrown
     * as they are. The result is read after the wait.
     */
    public static <T> T fx(Callable<T> work)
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

    /** The nodes of the type under the root, in scene-graph order. */
    public static <T extends Node> List<T> find(Node root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Depth-first, each parent before its children.
     */
    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found)
    {
        if (type.isInstance(node))
            found.add(type.cast(node));
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
                collect(child, type, found);
    }

    /** Waits up to ten seconds for a showing window of the title. */
    public static Stage waitForWindow(String title) throws InterruptedException
    {
        // 200 tries 50 ms apart is the ten seconds. The window list is read on the FX thread.
        for (int i = 0; i < 200; i++) {
            Stage found = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /** Opens the tool as Main does and returns its document window. */
    @SuppressWarnings("unchecked")
    public static <T> T open(ProcessingTool tool)
    {
        return fx(() -> {
            ProfileManager.getInstance().open(tool);
            // The cast is unchecked: a wrong T fails with ClassCastException where the caller uses
            // the result.
            return (T) ProfileManager.getInstance().getDocument(tool);
        });
    }

    /** Loads the sample spectrum through the link of the Profiler's welcome window. */
    public static void openSampleFromWelcome() throws InterruptedException
    {
        Stage welcome = waitForWindow("Welcome");
        fx(() -> {
            // Fires the first hyperlink in the window.
            find(welcome.getScene().getRoot(), Hyperlink.class).get(0).fire();
            return null;
        });
    }

    /** Hides every window. */
    public static void closeWindows()
    {
        fx(() -> {
            // A copy, because hiding a window removes it from Window.getWindows() while the loop
            // runs.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }
}
