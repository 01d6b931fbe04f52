/*
 * Keeps at most one window per processing tool and tells registered listeners when a tool's window
 * opens or closes. A call to open either raises the tool's existing window or builds a new stage,
 * attaches a document object for the licence manager, Profiler and Processor, records both in the
 * maps and shows it. The window's hidden handler removes both entries again, so the maps hold only
 * tools whose window is open. isRunning and getDocument read these maps.
 */
package bratenia.ccma.application.tools;

import bratenia.ccma.application.ProcessingTool;
import bratenia.ccma.license.LicenseController;
import bratenia.ccma.processor.ProcessorShell;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler2.ProfilerWindow;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Opens the tools' windows and keeps track of the running ones.
 */
public final class ProfileManager
{
    private static final ProfileManager instance = new ProfileManager();

    /**
     * A tool is running exactly while it has an entry here; after its window is hidden, the next
     * open builds a new one.
     */
    private final Map<ProcessingTool,Stage> windows = new EnumMap<>(ProcessingTool.class);
    /**
     * Only the licence manager, Profiler and Processor get an entry, so getDocument returns null
     * for any other tool even while it runs.
     */
    private final Map<ProcessingTool,Object> documents = new EnumMap<>(ProcessingTool.class);
    /**
     * A copy-on-write list lets a listener add or remove listeners while being notified without
     * breaking the iteration.
     */
    private final List<ProcessingToolListener> listeners = new CopyOnWriteArrayList<>();

    private ProfileManager()
    {
    }

    public static ProfileManager getInstance()
    {
        return instance;
    }

    public boolean isRunning(ProcessingTool tool)
    {
        return windows.containsKey(tool);
    }

    /** The document window object of the running tool (e.g. the Processor's {@link ProcessorWindow}), or null. */
    public Object getDocument(ProcessingTool tool)
    {
        return documents.get(tool);
    }

    public void addListener(ProcessingToolListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ProcessingToolListener listener)
    {
        listeners.remove(listener);
    }

    /** Opens the tool's window, or brings it to the front when the tool runs already. Called on the FX thread. */
    public void open(ProcessingTool tool)
    {
        UiThread.check(true);
        Stage window = windows.get(tool);
        if (window != null) {
            window.toFront();
            return;
        }
        // The Processor needs a ProcessorShell because its document is built from that type by the
        // cast below.
        window = tool == ProcessingTool.PROCESSOR ? new ProcessorShell() : new Stage();
        window.setTitle(tool.getDisplayName());
        window.setScene(new Scene(new BorderPane(), 1000, 700));
        window.setOnHidden(e -> {
            windows.remove(tool);
            documents.remove(tool);
            Log.info(tool.getDisplayName() + " closed");
            listeners.forEach(l -> l.toolClosed(tool));
        });
        if (tool == ProcessingTool.LICMAN)
            documents.put(tool, new LicenseController(window));
        else if (tool == ProcessingTool.PROFILER)
            documents.put(tool, new ProfilerWindow(window));
        else if (tool == ProcessingTool.PROCESSOR)
            documents.put(tool, new ProcessorWindow((ProcessorShell) window));
        // Registered before listeners are told, so isRunning is already true inside toolOpened.
        windows.put(tool, window);
        window.show();
        Log.info(tool.getDisplayName() + " opened");
        listeners.forEach(l -> l.toolOpened(tool));
    }
}
