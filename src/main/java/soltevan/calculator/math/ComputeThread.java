package soltevan.calculator.math;

import java.util.concurrent.CancellationException;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;

// Runs one computation of the lines; starting another or cancel() stops it at its next step.
public class ComputeThread extends Thread {

private static boolean enabled = false;
static volatile ComputeThread current;

private ComputeThread(Runnable work)
{
	super(work, "ComputeThread");
	setDaemon(true);
}

public static boolean isEnabled()
{
	return enabled;
}

public static void setEnabled(boolean enabled)
{
	ComputeThread.enabled = enabled;
}

public static synchronized void cancel()
{
	current = null;
}

static synchronized void compute(Runnable work)
{
	current = new ComputeThread(work);
	current.start();
}

// false once the calling thread is cancelled or replaced
static boolean isCurrent()
{
	return Thread.currentThread() == current;
}

@Override
public void run()
{
	try {
		super.run();
	}
	catch (CancellationException e) {
		System.out.println("Computation stopped");
	}
	finally {
		Platform.runLater(() -> {
			// a newer computation reports for itself
			if (current == this || current == null) {
				MainPanel.getInstance().initProgressBar(false, current == null ? "Cancelled" : "", 0);
				MainPanel.getInstance().toggleRefresh(false);
				MainPanel.getInstance().updateMainResult();
			}
		});
	}
}

}
