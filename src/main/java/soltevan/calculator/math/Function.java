package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

// The computed state of one equation line.
public class Function {

final EquationPanel eqPanel;
String text; // the text last computed, null when it must be computed again
MathExpression equation;

public Function(EquationPanel eqPanel)
{
	this.eqPanel = eqPanel;
}

// the expression of field i of the line (only field 1 exists); null when not computed or disabled
public MathExpression getEquation(int i)
{
	return equation;
}

public String getResultStr()
{
	return equation == null ? "" : equation.resultStr;
}

}
