package bratenia.ccma.core.ui.dialog.wizard;

import bratenia.ccma.common.ui.components.ValidationPanel;
import bratenia.ccma.common.ui.components.ValidationPanel.MessageType;
import bratenia.ccma.core.ui.control.window.WizardWindow;
import bratenia.ccma.core.ui.layout.Spacing;
import bratenia.utils.fx.UiThread;
import bratenia.utils.logging.Log;
import bratenia.utils.task.Task;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal dialog that leads the user through its steps, one page at a time, and hands back its model when the user
 * finishes (null when the user cancels).
 */
public class Wizard
{
    private final String title;
    private final boolean resizable;
    private final Window owner;
    private final List<WizardStep> steps = new ArrayList<>();
    /**
     * Starts at -1 so that createStage setting it to 0 fires the page listener for the first step.
     */
    private final IntegerProperty current = new SimpleIntegerProperty(-1);
    private final TaskQueue taskQueue = new TaskQueue();
    private WizardModel model;
    /**
     * Set only by Finish; show returns null when it stays false.
     */
    private boolean finished;
    private WizardWindow stage;

    /** Runs the steps' background work, one task at a time per wizard. */
    public final class TaskQueue
    {
        private final List<DelayedTask> running = new ArrayList<>();

        /** Runs the task in the background; its step is busy and shows the task's message until it is done. */
        public void submit(DelayedTask task)
        {
            UiThread.check(true);
            WizardStep step = task.getStep();
            // running is a plain list, so adding here and removing in the UiThread.run callback
            // must happen on the same thread.
            running.add(task);
            step.setBusy(true);
            // Read once; the same text decides whether the message is cleared when the task ends.
            String text = task.message();
            if (text != null)
                step.setMessage(text, MessageType.INFO);
            Thread worker = new Thread(() -> {
                try {
                    task.run();
                }
                catch (RuntimeException e) {
                    Log.error("wizard task failed", e);
                    // A RuntimeException is logged and the task marked cancelled; the done
                    // callback below still runs.
                    task.cancel();
                }
                UiThread.run(() -> {
                    running.remove(task);
                    // The step stays busy while another task for it is still running.
                    step.setBusy(running.stream().anyMatch(t -> t.getStep() == step));
                    if (text != null)
                        step.setMessage(null);
                    // model is null only after the wizard was cancelled, so the task's done hooks
                    // are skipped then; the step is still refreshed.
                    if (model != null)
                        task.finished();
                    step.refresh();
                });
            }, "wizard task");
            // Daemon, so a task still running does not keep the JVM alive after the wizard closes.
            worker.setDaemon(true);
            worker.start();
        }

        /** Runs a command of the wizard's own: on the FX thread or in the background, as the task says. */
        public void add(Task task)
        {
            Runnable work = () -> {
                try {
                    task.run();
                }
                catch (RuntimeException e) {
                    Log.error("wizard task failed", e);
                    task.setCancelled(true);
                }
            };
            // Tasks that ask for the FX thread are queued there and this returns at once.
            if (task.isOnUiThread()) {
                UiThread.run(work);
                return;
            }
            Thread worker = new Thread(work, "wizard task");
            worker.setDaemon(true);
            worker.start();
        }

        private void cancelAll()
        {
            // Only sets the flag; tasks keep running until they check isCancelled.
            running.forEach(DelayedTask::cancel);
        }
    }

    /**
     * @param resizable whether the user can resize the wizard's window
     */
    public Wizard(WizardModel model, String title, boolean resizable, Window owner)
    {
        this.model = model;
        this.title = title;
        this.resizable = resizable;
        this.owner = owner;
    }

    /** The model; null once the wizard has been cancelled. */
    public WizardModel getModel()
    {
        return model;
    }

    public TaskQueue getTaskQueue()
    {
        return taskQueue;
    }

    public void addStep(WizardStep step)
    {
        steps.add(step);
    }

    /**
     * Shows the wizard and waits until the user finishes or cancels it; callable from any thread.
     * @return the model, or null when the user cancelled
     */
    public WizardModel show()
    {
        // Blocks the caller until the window is closed; finished is read after that.
        UiThread.runAndWait(() -> createStage().showAndWait());
        return finished ? model : null;
    }

    private Stage createStage()
    {
        Stage stage = getStage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle(title);
        stage.setResizable(resizable);

        Label summary = new Label();
        summary.setStyle("-fx-font-weight: bold;");
        BorderPane page = new BorderPane();
        ValidationPanel messages = new ValidationPanel();
        Button back = new Button("< Back"), next = new Button("Next >"), finish = new Button("Finish"), cancel = new Button("Cancel");
        HBox buttons = new HBox(Spacing.scale(0.5), messages, back, next, finish, cancel);
        HBox.setHgrow(messages, Priority.ALWAYS);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox root = new VBox(Spacing.scale(1), summary, page, buttons);
        VBox.setVgrow(page, Priority.ALWAYS);
        root.setPadding(new Insets(Spacing.scale(1)));
        root.setMinSize(Spacing.scale(50), Spacing.scale(30));

        // Installed before current.set(0), so the first step also gets onEnter and its page.
        current.addListener((o, was, now) -> {
            WizardStep step = steps.get(now.intValue());
            step.onEnter();
            summary.setText(step.getSummary());
            page.setCenter(step);
            messages.showMessage(step.getMessage());
            step.refresh();
            stage.sizeToScene();
        });
        for (WizardStep step : steps) {
            // A step's message reaches the panel only while its page is shown; on entry the page
            // listener shows the stored one.
            step.messageProperty().addListener((o, was, now) -> {
                if (page.getCenter() == step)
                    messages.showMessage(now);
            });
        }
        // The bindings watch only the steps added before the window was made.
        WizardStep[] ready = steps.toArray(new WizardStep[0]);
        back.disableProperty().bind(current.lessThanOrEqualTo(0));
        // Next needs an available step ahead and a complete, idle current step; Finish is the
        // reverse, enabled only when no available step follows.
        next.disableProperty().bind(Bindings.createBooleanBinding(() -> available(current.get(), 1) < 0 || !canLeave(current.get()),
            dependencies(ready)));
        finish.disableProperty().bind(Bindings.createBooleanBinding(() -> available(current.get(), 1) >= 0 || !canLeave(current.get()),
            dependencies(ready)));
        back.setOnAction(e -> goBack());
        next.setOnAction(e -> current.set(available(current.get(), 1)));
        finish.setOnAction(e -> {
            finished = true;
            stage.close();
        });
        // Closing leaves finished false, so close() drops the model.
        cancel.setOnAction(e -> stage.close());
        // Runs for Finish, Cancel and the window's own close button alike.
        stage.setOnHidden(e -> close());

        stage.setScene(new Scene(root));
        current.set(0);
        return stage;
    }

    private boolean canLeave(int index)
    {
        // -1 means no page is shown yet, which nothing may leave.
        if (index < 0)
            return false;
        WizardStep step = steps.get(index);
        return step.completeProperty().get() && !step.isBusy();
    }

    private javafx.beans.Observable[] dependencies(WizardStep[] steps)
    {
        List<javafx.beans.Observable> all = new ArrayList<>(List.of(current));
        for (WizardStep s : steps) {
            all.add(s.completeProperty());
            all.add(s.busyProperty());
            all.add(s.availableProperty());
        }
        return all.toArray(new javafx.beans.Observable[0]);
    }

    /** Ends the wizard: stops its tasks and lets each step release what it holds, once. */
    private void close()
    {
        taskQueue.cancelAll();
        steps.forEach(WizardStep::dispose);
        // Nulling the model also keeps tasks that end later from running their done hooks.
        if (!finished)
            model = null;
    }

    public WizardModel getWizardModel()
    {
        return model;
    }

    public WizardModel getData()
    {
        return model;
    }

    public WizardModel getResultModel()
    {
        return model;
    }

    public WizardModel getResult()
    {
        return model;
    }

    /** The wizard itself, for steps that reach it through {@link WizardStep#getModel()}. */
    public Wizard getWizard()
    {
        return this;
    }

    /** The wizard's window, made on first use (on the FX thread). */
    public WizardWindow getStage()
    {
        // Created lazily and not synchronized; createStage reaches it through here.
        if (stage == null)
            stage = new WizardWindow();
        return stage;
    }

    /** Whether the user pressed Finish. */
    public boolean isFinishing()
    {
        return finished;
    }

    /** Shows the nearest available step before the current one. */
    public void goBack()
    {
        int back = available(current.get(), -1);
        if (back >= 0)
            current.set(back);
    }

    /** The nearest available step from index in the direction (1 or -1), or -1. */
    private int available(int index, int direction)
    {
        // Skips unavailable steps; from -1 in direction 1 the search starts at step 0.
        for (int i = index + direction; i >= 0 && i < steps.size(); i += direction)
            if (steps.get(i).availableProperty().get())
                return i;
        return -1;
    }
}
