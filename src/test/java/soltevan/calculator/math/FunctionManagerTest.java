/*
 * Tests how FunctionManager computes lines once ComputeThread is enabled. Each test builds lines
 * after an empty first line, starts a computation or lets typing start one, and polls the result
 * fields. The cancel test starts a slow apfloat sum and stops it both by cancel and by the memory
 * watcher. cleanUp resets the static memory threshold and math library and starts a new file,
 * since all of these are shared with later tests.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;

class FunctionManagerTest {

@BeforeEach
void start()
{
	TestApp.start();
	// cleanUp leaves this static flag on, so later tests in the same JVM also see it on.
	ComputeThread.setEnabled(true);
}

@AfterEach
void cleanUp()
{
	// A threshold of 0 left behind would make MemoryWarningSystem stop every later computation.
	MemoryWarningSystem.threshold = 0.9;
	Config.getInstance().updateMathLibrary();
	TestApp.run(() -> MainPanel.getInstance().newFile(true));
}

// an empty first line, then these
static EquationPanel[] setLines(String... texts)
{
	// Each text goes after the last panel, so the order is kept and index 0 is the empty first
	// line. For example, ("x=12", "3*x-2*y") gives [empty, x=12, 3*x-2*y].
	return TestApp.call(() -> {
		MainPanel.getInstance().newFile(true);
		List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		for (String text : texts) {
			MainPanel.getInstance().insertEquation(text, true, eqPanels.get(eqPanels.size() - 1), false);
		}
		return eqPanels.toArray(new EquationPanel[0]);
	});
}

// on the FX thread
static String result(EquationPanel eqPanel)
{
	return eqPanel.getEqResultTextField().getText();
}

static List<String> calculate(String... texts)
{
	EquationPanel[] lines = setLines(texts);
	TestApp.run(() -> FunctionManager.getInstance().calculateAll(true, false, false));
	// Error texts count as results, so this waits until every non-empty line shows something.
	// skip(1) leaves out the empty first line.
	TestApp.waitFor(() -> Arrays.stream(lines).skip(1).noneMatch(line -> result(line).isEmpty()));
	return TestApp.call(() -> Arrays.stream(lines).skip(1).map(FunctionManagerTest::result).collect(Collectors.toList()));
}

@Test
void linesAreComputedInBothLibraries()
{
	String[] lines = { "10+5", "2*5.1", "10/3", "5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "\u221A25", "rootn(3, 8)",
			"(3+(5*2))/2", "min(100, 55)", "x=12", "my_variable=2+3", "5+x", "-2^2+2^3^2", "3*x-2*y", "2+*3" };
	// sin(90) = 1 shows degrees. log(100) = 2 is base 10. -2^2+2^3^2 = -4 + 2^9 = 508, so ^ groups
	// from the right and binds tighter than the leading minus.
	List<String> results = new ArrayList<String>(List.of("15", "10.2", "3.3333333333333", "25", "8", "1", "90", "2",
			"5", "2", "6.5", "55", "12", "5", "17", "508", "y is undefined", "Syntax error"));
	assertEquals(results, calculate(lines));
	// Library 2 with 30 digits changes only 10/3, which gets 30 decimals.
	MathExpression.setMathLibrary(2, 30);
	results.set(2, "3.33333333333333333333333333333");
	assertEquals(results, calculate(lines));
}

@Test
void namesComeFromEnabledLinesAbove()
{
	EquationPanel[] lines = setLines("x=12", "3*x-2*y");
	TestApp.run(() -> {
		FunctionManager.getInstance().setCurrentEqPanel(lines[2]);
		// Pressing Enter on a line that uses an undefined y inserts a "y=" line before it, at
		// index 2, and lines[2] moves down.
		lines[2].getEqTextFieldCurrent().fireEvent(new ActionEvent());
	});
	TestApp.waitFor(() -> FunctionManager.getInstance().getEqPanels().get(2).getEqTextFieldCurrent().getText().equals("y="));
	TestApp.run(() -> FunctionManager.getInstance().getEqPanels().get(2).getEqTextFieldCurrent().setText("y=1.5"));
	// 3*12 - 2*1.5 = 36 - 3 = 33.
	TestApp.waitFor(() -> result(lines[2]).equals("33"));

	TestApp.run(() -> lines[1].getEqCheckBox().setSelected(false));
	// A disabled line shows no result and no longer defines x for the lines below it.
	TestApp.waitFor(() -> result(lines[2]).equals("x is undefined") && result(lines[1]).isEmpty());
}

// starts a long apfloat computation with the refresh toggle, as the user does
static ComputeThread startLong()
{
	// sin(1)+sin(2)+...+sin(40) at 3000 digits runs long enough to be stopped partway through.
	MathExpression.setMathLibrary(2, 3000);
	setLines(IntStream.rangeClosed(1, 40).mapToObj(i -> "sin(" + i + ")").collect(Collectors.joining("+")));
	return TestApp.call(() -> {
		MainPanel.getInstance().toggleRefresh(true);
		MainPanel.getInstance().handleRefresh();
		// Read on the FX thread right after handleRefresh, which is expected to have started the
		// thread by then.
		return ComputeThread.current;
	});
}

// stopped before the line was computed, the toggle turned off
static void assertStopped(ComputeThread thread) throws InterruptedException
{
	thread.join(5000);
	assertFalse(thread.isAlive());
	// ComputeThread.run posts toggleRefresh(false) in its finally when it is still current or was
	// cancelled.
	TestApp.waitFor(() -> !MainPanel.getInstance().isToggleRefresh());
	assertEquals("", TestApp.call(() -> result(FunctionManager.getInstance().getEqPanels().get(1))));
}

@Test
void cancelAndMemoryWarningStopTheComputation() throws InterruptedException
{
	ComputeThread thread = startLong();
	// Gives the computation time to start before it is cancelled.
	Thread.sleep(300);
	TestApp.run(MainPanel.getInstance()::cancel);
	assertStopped(thread);

	thread = startLong();
	// With 0, the watcher's next check, within about 500 ms, finds the heap full even after gc,
	// cancels and warns. Its warned flag then stays true while the threshold is 0, so only one
	// dialog comes.
	MemoryWarningSystem.threshold = 0;
	assertTrue(TestApp.answerDialog("OK").contains("memory is nearly full"));
	assertStopped(thread);
}

}
