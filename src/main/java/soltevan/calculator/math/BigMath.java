/*
 * Does the arbitrary-precision arithmetic behind MathExpression when the Apfloat library is
 * chosen. MathExpression passes operator names and Apfloat operands to calc, and it reads the
 * cancel flag between steps.
 */
package soltevan.calculator.math;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

// The apfloat functions, angles in degrees, computed with a few guard digits over the chosen precision.
public class BigMath {

/**
 * Working digits. MathExpression.setMathLibrary sets this to the shown precision plus 10, and the
 * starting 24 matches the starting 14.
 */
static long precision = 24;
static volatile boolean cancel = false;

// stops any computation at its next step (set when the program exits)
public static void setCancel(boolean cancel)
{
	BigMath.cancel = cancel;
}

/**
 * Any name other than "pi" gives e, computed as exp(1).
 */
static Apfloat constant(String name)
{
	return name.equals("pi") ? ApfloatMath.pi(precision) : ApfloatMath.exp(new Apfloat(1, precision));
}

static Apfloat calc(String f, Apfloat[] x)
{
	return switch (f) {
		case "+" -> x[0].add(x[1]);
		case "-" -> x[0].subtract(x[1]);
		case "*" -> x[0].multiply(x[1]);
		case "/" -> x[0].divide(x[1]);
		// An integer exponent, as in 2^10, uses the integer-power overload, and any other exponent
		// uses the real power.
		case "^" -> x[1].isInteger() ? ApfloatMath.pow(x[0], x[1].longValueExact()) : ApfloatMath.pow(x[0], x[1]);
		case "neg" -> x[0].negate();
		case "sqrt" -> ApfloatMath.sqrt(x[0]);
		// The first argument is the degree: rootn(3, 8) is 8^(1/3) = 2.
		case "rootn" -> ApfloatMath.pow(x[1], new Apfloat(1, precision).divide(x[0]));
		case "sin" -> ApfloatMath.sin(radians(x[0]));
		case "cos" -> ApfloatMath.cos(radians(x[0]));
		case "tan" -> ApfloatMath.tan(radians(x[0]));
		case "asin" -> degrees(ApfloatMath.asin(x[0]));
		case "acos" -> degrees(ApfloatMath.acos(x[0]));
		case "atan" -> degrees(ApfloatMath.atan(x[0]));
		case "ln" -> ApfloatMath.log(x[0]);
		case "log" -> ApfloatMath.log(x[0], new Apfloat(10, precision));
		// Returns one of the operands itself, the first one on a tie.
		case "min" -> x[0].compareTo(x[1]) <= 0 ? x[0] : x[1];
		case "max" -> x[0].compareTo(x[1]) >= 0 ? x[0] : x[1];
		case "abs" -> ApfloatMath.abs(x[0]);
		default -> throw new IllegalArgumentException(f);
	};
}

private static Apfloat radians(Apfloat degrees)
{
	// For example, 90 degrees becomes 90·π/180 = π/2. π is computed again on every call.
	return degrees.multiply(constant("pi")).divide(new Apfloat(180, precision));
}

private static Apfloat degrees(Apfloat radians)
{
	return radians.multiply(new Apfloat(180, precision)).divide(constant("pi"));
}

}
