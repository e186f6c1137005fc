/*
 * call is the single way in for the other helpers: it runs a task on the FX thread, inline when
 * already there, and blocks the caller for up to 30 s. waitFor polls a condition through call, and
 * answerDialog uses waitFor to find a dialog, then call to press its button. start must come
 * first, because each helper needs a running FX toolkit and program.
 */
package soltevan.calculator;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.FunctionManager;

// Starts the program once for all tests, as its launcher does, and drives its dialogs.
public class TestApp {

/**
 * Guarded by the synchronized start, because Application.launch may be called only once in a JVM
 * and several test classes call start.
 */
private static boolean started = false;

public static synchronized void start()
{
	if (!started) {
		started = true;
		// launch returns only when the program exits, so it gets its own thread.
		new Thread(() -> Application.launch(MainApplication.class), "Test launcher").start();
	}
	// Waits here before waitFor, whose Platform.runLater throws until the FX toolkit is running.
	while (MainApplication.getInstance() == null) {
		try { Thread.sleep(50); } catch (InterruptedException e) { return; }
	}
	waitFor(() -> MainPanel.getInstance() != null && MainApplication.getStage() != null
			&& MainApplication.getStage().isShowing()
			&& !FunctionManager.getInstance().getEqPanels().isEmpty());
}

public static <T> T call(Callable<T> callable)
{
	FutureTask<T> task = new FutureTask<T>(callable);
	// On the FX thread the task runs inline, since waiting there for a runLater task would block
	// the thread that has to run it.
	if (Platform.isFxApplicationThread()) {
		task.run();
	}
	else {
		Platform.runLater(task);
	}
	try {
		// A failure of the callable, which comes as an ExecutionException, and the 30 s timeout
		// are both rethrown unchecked.
		return task.get(30, TimeUnit.SECONDS);
	}
	catch (Exception e) {
		throw new RuntimeException(e);
	}
}

public static void run(Runnable runnable)
{
	call(() -> { runnable.run(); return null; });
}

// waits until the condition holds on the FX thread, at most 10 s
public static void waitFor(BooleanSupplier condition)
{
	long end = System.currentTimeMillis() + 10000;
	// Each check is one call, so a slow check can run past the 10 s deadline, which is compared
	// only between checks. An interrupt ends the wait silently.
	while (!call(condition::getAsBoolean)) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out");
		}
		try { Thread.sleep(50); } catch (InterruptedException e) { return; }
	}
}

// waits for an open dialog, presses the button with this text and returns the dialog's text
public static String answerDialog(String buttonText)
{
	// One-element array, because the lambda can only write to an effectively final holder.
	DialogPane[] found = new DialogPane[1];
	waitFor(() -> {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
				found[0] = (DialogPane)window.getScene().getRoot();
				return true;
			}
		}
		return false;
	});
	return call(() -> {
		String text = found[0].getContentText();
		for (ButtonType type : found[0].getButtonTypes()) {
			// If no button has this text, nothing is pressed and the text is still returned.
			if (type.getText().equals(buttonText)) {
				((Button)found[0].lookupButton(type)).fire();
			}
		}
		return text;
	});
}

}
