/*
 * Parses and evaluates one line by recursive descent as soon as it is constructed, storing the
 * defined name, the value and the text shown as the result. Parsing runs expression, then term,
 * then unary, then primary, each level calling the next and all sharing the cursor pos over s.
 * calc applies each operator in double or Apfloat arithmetic according to the static library
 * setting, and format renders the value with the DecimalFormat the caller passes.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

import soltevan.calculator.util.Config;

// One line, "expression" or "name=expression", computed where it is made with the names of the lines above.
public class MathExpression {

/**
 * Group 1 is the defined name and group 2 everything after the first "=". For example, "r = 2*3"
 * defines r as " 2*3".
 */
private static final Pattern DEFINITION = Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*=(.*)");
private static final List<String> FUNCTIONS = List.of("sin", "cos", "tan", "asin", "acos", "atan", "ln", "log",
		"sqrt", "rootn", "min", "max", "abs");
/**
 * Group 1 is a number such as 12, 12. or .5, with no exponent part. Group 3 is a name starting
 * with a letter or underscore.
 */
private static final Pattern TOKEN = Pattern.compile("(\\d+(\\.\\d*)?|\\.\\d+)|([A-Za-z_]\\w*)");

/**
 * 1 selects double arithmetic and any other value selects Apfloat. Both statics are read by the
 * computing thread.
 */
static int mathLibrary = 1;
static int precision = 14;

final String name;
Object value;
String resultStr;
private final ArrayList<String> newNames = new ArrayList<String>();
private final HashMap<String, Object> vars;
private final String s;
private int pos = 0;

public static void setMathLibrary(int mathLibrary, int precision)
{
	MathExpression.mathLibrary = mathLibrary;
	MathExpression.precision = precision;
	// For example, precision 30 gives the Apfloat computation 40 working digits.
	BigMath.precision = precision + 10;
}

MathExpression(String text, HashMap<String, Object> vars, DecimalFormat format)
{
	this.vars = vars;
	Matcher m = DEFINITION.matcher(text);
	name = m.matches() ? m.group(1) : null;
	// A blank right side, as in "a=", shows nothing and leaves value null.
	s = m.matches() ? m.group(2) : text;
	if (s.isBlank()) {
		resultStr = "";
		return;
	}
	try {
		Object v = expression();
		// Text left over after a complete expression, as in "2 3", is a syntax error.
		if (peek() != 0) {
			throw syntaxError();
		}
		if (!newNames.isEmpty()) {
			// Reports every undefined name in first-use order, for example "x, y are undefined",
			// and keeps value null.
			resultStr = String.join(", ", newNames) + (newNames.size() == 1 ? " is" : " are") + " undefined";
		}
		else {
			resultStr = format(v, format);
			value = v;
		}
	}
	catch (CancellationException e) {
		// Caught first because CancellationException is a RuntimeException, and it must reach
		// ComputeThread instead of becoming a result.
		throw e;
	}
	catch (RuntimeException e) {
		// The error becomes the shown text, for example "Unknown function foo", or "Infinity" for
		// 1/0 in double mode.
		resultStr = e.getMessage() == null ? "Error" : e.getMessage();
	}
}

// the names used that no line above defines and that are not built in
public ArrayList<String> getNewExpressionNames()
{
	return newNames;
}

private Object expression()
{
	Object a = term();
	while (true) {
		if (eat('+')) {
			a = calc("+", a, term());
		}
		else if (eat('-')) {
			a = calc("-", a, term());
		}
		else {
			return a;
		}
	}
}

private Object term()
{
	Object a = unary();
	while (true) {
		if (eat('*')) {
			a = calc("*", a, unary());
		}
		else if (eat('/')) {
			a = calc("/", a, unary());
		}
		else {
			return a;
		}
	}
}

private Object unary()
{
	if (eat('-')) {
		// Minus binds looser than ^ but tighter than * and /, so -2^2 gives -4.
		return calc("neg", unary());
	}
	if (eat('\u221A')) {
		return calc("sqrt", unary());
	}
	Object a = primary();
	if (eat('^')) {
		// Recursing into unary makes ^ right-associative: 2^3^2 is 2^9 = 512.
		return calc("^", a, unary());
	}
	return a;
}

private Object primary()
{
	if (eat('(')) {
		Object a = expression();
		if (!eat(')')) {
			throw syntaxError();
		}
		return a;
	}
	// Skips spaces so that the token matcher starts at the token itself.
	peek();
	Matcher m = TOKEN.matcher(s).region(pos, s.length());
	if (!m.lookingAt()) {
		throw syntaxError();
	}
	pos = m.end();
	if (m.group(1) != null) {
		// A number becomes a Double, or an Apfloat at BigMath.precision digits, to match the
		// chosen library.
		return mathLibrary == 1 ? (Object)Double.parseDouble(m.group(1)) : new Apfloat(m.group(1), BigMath.precision);
	}
	String id = m.group(3);
	if (eat('(')) {
		ArrayList<Object> args = new ArrayList<Object>();
		do {
			// The arguments are parsed before the name is checked, so a syntax error is reported
			// ahead of an unknown function.
			args.add(expression());
		} while (eat(','));
		if (!eat(')')) {
			throw syntaxError();
		}
		if (!FUNCTIONS.contains(id)) {
			throw new IllegalArgumentException("Unknown function " + id);
		}
		// rootn, min and max need exactly two arguments, and every other function exactly one.
		if (args.size() != (id.equals("rootn") || id.equals("min") || id.equals("max") ? 2 : 1)) {
			throw new IllegalArgumentException("Wrong number of arguments");
		}
		return calc(id, args.toArray());
	}
	// Defined names are looked up before pi and e, so a line above can redefine them. A function
	// name written without "(" is treated as a variable.
	if (vars.containsKey(id)) {
		return vars.get(id);
	}
	if (id.equals("pi") || id.equals("e")) {
		return mathLibrary == 1 ? (Object)(id.equals("pi") ? Math.PI : Math.E) : BigMath.constant(id);
	}
	// Parsing goes on past an undefined name so that all of them are collected, and calc returns
	// null for any expression that uses one.
	if (!newNames.contains(id)) {
		newNames.add(id);
	}
	return null;
}

// an operator or function of values; null (nothing computed) when a name is undefined
private Object calc(String f, Object... a)
{
	for (Object x : a) {
		if (x == null) {
			return null;
		}
	}
	// Checked before each operation, so both program exit and a newer computation stop long work
	// between steps.
	if (BigMath.cancel || !ComputeThread.isCurrent()) {
		throw new CancellationException();
	}
	if (mathLibrary != 1) {
		Apfloat[] x = new Apfloat[a.length];
		for (int i = 0; i < a.length; i++) {
			x[i] = (Apfloat)a[i];
		}
		return BigMath.calc(f, x);
	}
	double[] x = new double[a.length];
	for (int i = 0; i < a.length; i++) {
		x[i] = (Double)a[i];
	}
	return switch (f) {
		case "+" -> x[0] + x[1];
		case "-" -> x[0] - x[1];
		case "*" -> x[0] * x[1];
		case "/" -> x[0] / x[1];
		case "^" -> Math.pow(x[0], x[1]);
		case "neg" -> -x[0];
		case "sqrt" -> Math.sqrt(x[0]);
		case "rootn" -> Math.pow(x[1], 1 / x[0]);
		case "sin" -> Math.sin(Math.toRadians(x[0]));
		case "cos" -> Math.cos(Math.toRadians(x[0]));
		case "tan" -> Math.tan(Math.toRadians(x[0]));
		case "asin" -> Math.toDegrees(Math.asin(x[0]));
		case "acos" -> Math.toDegrees(Math.acos(x[0]));
		case "atan" -> Math.toDegrees(Math.atan(x[0]));
		case "ln" -> Math.log(x[0]);
		case "log" -> Math.log10(x[0]);
		case "min" -> Math.min(x[0], x[1]);
		case "max" -> Math.max(x[0], x[1]);
		case "abs" -> Math.abs(x[0]);
		default -> throw new IllegalArgumentException(f);
	};
}

// the value as the Settings tab shows numbers: a double to 14 significant digits, an Apfloat to the precision
private static String format(Object v, DecimalFormat format)
{
	BigDecimal b;
	if (v instanceof Double) {
		double d = (Double)v;
		if (!Double.isFinite(d)) {
			throw new ArithmeticException(Double.isNaN(d) ? "Not a number" : "Infinity");
		}
		// The exact binary value is rounded to 14 significant digits, so 0.1 becomes
		// 0.10000000000000.
		b = new BigDecimal(d).round(new MathContext(14));
	}
	else {
		b = new BigDecimal(ApfloatMath.round((Apfloat)v, precision, RoundingMode.HALF_UP).toString(false));
	}
	// The decimal exponent of the leading digit. For 0.10000000000000, precision 14 and scale 14
	// give -1; for 12345 the exponent is 4.
	int e = b.signum() == 0 ? 0 : b.precision() - b.scale() - 1;
	int show = Config.getInstance().getShowScientific();
	if (show == 2 || show == 3 && Math.abs(e) > Config.getInstance().getScientificMaxE()) {
		// The mantissa keeps one digit before the point. With default settings, 123456789012345678
		// shows as 1.2345678901235E17, because 17 exceeds 15.
		return format.format(b.movePointLeft(e)) + "E" + e;
	}
	return format.format(b);
}

private RuntimeException syntaxError()
{
	return new IllegalArgumentException("Syntax error");
}

// the next character after spaces, 0 at the end
private char peek()
{
	while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
		pos++;
	}
	return pos < s.length() ? s.charAt(pos) : 0;
}

private boolean eat(char c)
{
	if (peek() != c) {
		return false;
	}
	pos++;
	return true;
}

}
