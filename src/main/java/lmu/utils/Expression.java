/*
 * Parses a filter string once into triples of variable, operator and operand, then tests objects
 * against them. filterOrdered first reads each variable's value through its ReflectedObject, then
 * checks the triples in turn and returns false at the first that fails. setOrder, called before
 * filtering, fixes which variables are read and in what order.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conditions "${var} op value" joined by "&&". Numbers compare with ==, !=, <, <=, >, >=; other
 * values compare as text with == and !=, and "~" finds a regular expression in the text. A
 * condition on a null value gives include_null.
 */
public class Expression {
	/**
	 * Group 1 is the name, group 2 the operator, group 3 the operand, trimmed by the lazy match
	 * and trailing spaces. The two-character operators come first, so "<=" is not read as "<". For
	 * example, " ${age} >= 18 " gives age, >=, 18.
	 */
	static final Pattern CONDITION = Pattern.compile("\\s*\\$\\{([^}]+)\\}\\s*(==|!=|<=|>=|<|>|~)\\s*(.*?)\\s*");

	/**
	 * The position of an operator here picks the matching entry of the result arrays in holds. "~"
	 * is not listed because holds handles it first.
	 */
	static final List<String> OPERATORS = Arrays.asList("==", "!=", "<", "<=", ">", ">=");

	Map<String, ReflectedObject> vars;
	Vector<String[]> conditions = new Vector<String[]>();
	Vector<String> order;
	public boolean include_null = false;

	public Expression(String expr, Map<String, ReflectedObject> vars) {
		this.vars = vars;
		for (String cond : expr.split("&&")) {
			Matcher m = CONDITION.matcher(cond);
			if (!m.matches()) {
				throw new FRuntimeException("invalid condition: '%s', expected ${name} op value", cond.trim());
			}
			if (!vars.containsKey(m.group(1))) {
				throw new FRuntimeException("unknown variable: %s, known: %s", m.group(1), vars.keySet());
			}
			conditions.add(new String[] { m.group(1), m.group(2), m.group(3) });
		}
	}

	/**
	 * The variables, in the order in which their values are read.
	 */
	public void setOrder(Vector<String> varNames) {
		this.order = varNames;
	}

	@SuppressWarnings("unchecked")
	public boolean filterOrdered(Object data) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (String name : order != null ? order : vars.keySet()) {
			values.put(name, vars.get(name).get(data));
		}
		for (String[] c : conditions) {
			if (!holds(values.get(c[0]), c[1], c[2])) {
				return false;
			}
		}
		return true;
	}

	boolean holds(Object v, String op, String value) {
		if (v == null) {
			return include_null;
		}
		if (op.equals("~")) {
			return Pattern.compile(value).matcher(v.toString()).find();
		}
		boolean[] r;
		if (v instanceof Number) {
			// Both sides compare as doubles, so a non-numeric operand makes parseDouble throw
			// NumberFormatException.
			double a = ((Number) v).doubleValue(), b = Double.parseDouble(value);
			r = new boolean[] { a == b, a != b, a < b, a <= b, a > b, a >= b };
		} else {
			// Values that are not numbers compare as text, so "10" < "9" holds, and "abc" < "abd"
			// holds.
			int c = v.toString().compareTo(value);
			r = new boolean[] { c == 0, c != 0, c < 0, c <= 0, c > 0, c >= 0 };
		}
		return r[OPERATORS.indexOf(op)];
	}
}
