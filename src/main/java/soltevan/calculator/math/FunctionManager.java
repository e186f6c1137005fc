/*
 * Keeps the equation rows in display order, maps each row to its Function and tracks the current
 * row. calculateAll runs on the JavaFX thread: it snapshots each row's text and check box, finds
 * the first row that must be redone and hands the snapshot to a ComputeThread. That thread's
 * compute walks the rows top to bottom, passing each defined name down, storing results and
 * posting them back to the rows. Starting a new computation supersedes the running one.
 */
package soltevan.calculator.math;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Util;

// The equation lines in order, their Functions, the current line, and their computation.
public class FunctionManager {

private static FunctionManager instance;

/**
 * Callers fill and order this list, and its order decides which names a line can see.
 */
private final ArrayList<EquationPanel> eqPanels = new ArrayList<EquationPanel>();
/**
 * calculateAll creates the entry for any row that has none.
 */
private final HashMap<EquationPanel, Function> functions = new HashMap<EquationPanel, Function>();
private EquationPanel currentEqPanel;

public static void init()
{
	instance = new FunctionManager();
}

public static FunctionManager getInstance()
{
	return instance;
}

public ArrayList<EquationPanel> getEqPanels()
{
	return eqPanels;
}

public void add(EquationPanel eqPanel, Function function)
{
	functions.put(eqPanel, function);
}

public Function get(EquationPanel eqPanel)
{
	return functions.get(eqPanel);
}

public void remove(EquationPanel eqPanel)
{
	functions.remove(eqPanel);
}

public void clear()
{
	functions.clear();
}

public EquationPanel getCurrentEqPanel()
{
	return currentEqPanel;
}

public void setCurrentEqPanel(EquationPanel currentEqPanel)
{
	this.currentEqPanel = currentEqPanel;
}

public Function getCurrentGraph()
{
	return get(currentEqPanel);
}

public void focusCurrentEqPanel()
{
	// The row is captured first, so a later change of the current row does not redirect the
	// deferred focus.
	EquationPanel eqPanel = currentEqPanel;
	if (eqPanel != null) {
		Platform.runLater(() -> eqPanel.getEqTextFieldCurrent().requestFocus());
	}
}

// Computes the lines on a ComputeThread: all of them, or (all false) from the first line whose text changed.
// showProgress shows the progress bar; enterPressed then adds lines for the new names of the current line.
public void calculateAll(boolean all, boolean showProgress, boolean enterPressed)
{
	if (!ComputeThread.isEnabled()) {
		return;
	}
	// Clearing the current thread under the shared lock stops an older computation from storing
	// results once the texts below are reset.
	ComputeThread.cancel();
	int n = eqPanels.size();
	Function[] funcs = new Function[n];
	String[] texts = new String[n];
	boolean[] enabled = new boolean[n];
	// With all false, start begins past the end and drops to the first row whose text differs from
	// the text last computed. For example, five rows with row 2 edited give start 2, so rows 2 to
	// 4 are redone and rows 0 and 1 keep their results.
	int start = all ? 0 : n;
	for (int i = 0; i < n; i++) {
		EquationPanel eqPanel = eqPanels.get(i);
		if (get(eqPanel) == null) {
			add(eqPanel, new Function(eqPanel));
		}
		funcs[i] = get(eqPanel);
		texts[i] = eqPanel.getEqTextFieldCurrent().getText();
		enabled[i] = eqPanel.getEqCheckBox().isSelected();
		if (!texts[i].equals(funcs[i].text)) {
			start = Math.min(start, i);
		}
	}
	// Unmarked so that, if this computation stops before reaching a row, the next call sees null
	// differ from the text and redoes that row.
	for (int i = start; i < n; i++) {
		funcs[i].text = null;
	}
	MainPanel main = MainPanel.getInstance();
	main.initProgressBar(showProgress, showProgress ? main.getGo() : "", n - start);
	// A private copy, because the computing thread formats with it while the shared formatter may
	// be rebuilt on the JavaFX thread.
	DecimalFormat format = (DecimalFormat)Util.getFormatter().clone();
	EquationPanel enterEqPanel = enterPressed ? currentEqPanel : null;
	// An effectively final copy for the lambda, since start was reassigned.
	int first = start;
	ComputeThread.compute(() -> compute(funcs, texts, enabled, first, format, enterEqPanel));
}

private void compute(Function[] funcs, String[] texts, boolean[] enabled, int start, DecimalFormat format,
		EquationPanel enterEqPanel)
{
	// the names defined by the lines above
	HashMap<String, Object> vars = new HashMap<String, Object>();
	for (int i = 0; i < funcs.length; i++) {
		// Rows above start reuse their stored expression only to feed their names forward. A
		// disabled row gets null, so it shows an empty result and defines nothing.
		MathExpression equation = i < start ? funcs[i].equation
				: enabled[i] ? new MathExpression(texts[i], vars, format) : null;
		if (i >= start) {
			// Uses the same lock as cancel and compute, so the check and both stores happen
			// together and a replaced thread never writes.
			synchronized (ComputeThread.class) {
				if (!ComputeThread.isCurrent()) {
					throw new CancellationException();
				}
				funcs[i].text = texts[i];
				funcs[i].equation = equation;
			}
			String result = funcs[i].getResultStr();
			EquationPanel eqPanel = funcs[i].eqPanel;
			Platform.runLater(() -> eqPanel.getEqResultTextField().setText(result));
			// Called once per recomputed row, matching the n - start total given to the progress
			// bar.
			MainPanel.getInstance().progress();
		}
		if (equation != null && equation.name != null && equation.value != null) {
			// A later row with the same name overwrites this entry, so rows further down see the
			// latest definition. Rows with errors or undefined names have a null value and add
			// nothing.
			vars.put(equation.name, equation.value);
		}
	}
	if (enterEqPanel != null) {
		Platform.runLater(() -> MainPanel.getInstance().addEquationVariables(enterEqPanel));
	}
}

}
