package soltevan.calculator.math;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import soltevan.calculator.util.Util;

// Watches the heap; when it is nearly full, stops the computation and tells the user once.
public class MemoryWarningSystem extends Thread {

static volatile double threshold = 0.9; // share of the maximum heap

public MemoryWarningSystem()
{
	super("MemoryWarningSystem");
	setDaemon(true);
}

@Override
public void run()
{
	Runtime runtime = Runtime.getRuntime();
	boolean warned = false;
	while (true) {
		try {
			sleep(500);
		}
		catch (InterruptedException e) {
			return;
		}
		boolean full = runtime.totalMemory() - runtime.freeMemory() > threshold * runtime.maxMemory();
		if (full && !warned) {
			// garbage does not count
			runtime.gc();
			full = runtime.totalMemory() - runtime.freeMemory() > threshold * runtime.maxMemory();
			if (full) {
				ComputeThread.cancel();
				Platform.runLater(() -> Util.showMessageDialog(Alert.AlertType.WARNING,
						"The memory is nearly full: the computation was stopped."));
			}
		}
		warned = full;
	}
}

}
