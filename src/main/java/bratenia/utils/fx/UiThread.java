package bratenia.utils.fx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.stage.Window;

/**
 * Runs work on the JavaFX application thread.
 */
public final class UiThread
{
    private UiThread()
    {
    }

    /** Runs the work at once when called on the FX thread, otherwise posts it; posted work runs in the order it was posted. */
    public static void run(Runnable work)
    {
        // On the FX thread the work has finished when this returns; from any other thread it has
        // only been queued.
        if (Platform.isFxApplicationThread())
            work.run();
        else
            Platform.runLater(work);
    }

    /** Posts the work to the FX thread, even when called on it. */
    public static void runLater(Runnable work)
    {
        Platform.runLater(work);
    }

    /** Runs the work on the FX thread and waits for it; what it throws is thrown here. */
    public static void runAndWait(Runnable work)
    {
        // Called on the FX thread, the work runs at once, because posting it and waiting there
        // would block the very thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            work.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Platform.runLater(() -> {
            try {
                work.run();
            }
            catch (RuntimeException | Error e) {
                failure.set(e);
            }
            finally {
                done.countDown();
            }
        });
        try {
            done.await();
        }
        catch (InterruptedException e) {
            // The interrupt flag is set again for the caller; the posted work may still run later.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure.get() instanceof Error)
            throw (Error) failure.get();
        if (failure.get() != null)
            throw (RuntimeException) failure.get();
    }

    /** Asserts that the caller is (onUi) or is not (!onUi) on the FX thread. */
    public static void check(boolean onUi)
    {
        // Checked only when assertions are enabled (-ea); otherwise this does nothing.
        assert Platform.isFxApplicationThread() == onUi : (onUi ? "must run on the FX thread" : "must not run on the FX thread");
    }

    /** Shows the wait cursor in every window until the events queued now have run (true), or clears it (false). */
    public static void setBusy(boolean busy)
    {
        run(() -> {
            setCursor(busy ? Cursor.WAIT : null);
            // The reset is posted behind the events already queued, so the wait cursor shows until
            // they have run.
            if (busy)
                Platform.runLater(() -> setCursor(null));
        });
    }

    private static void setCursor(Cursor cursor)
    {
        for (Window w : Window.getWindows())
            if (w.getScene() != null)
                w.getScene().setCursor(cursor);
    }
}
