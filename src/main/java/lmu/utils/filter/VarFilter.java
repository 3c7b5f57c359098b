/*
 * Holds one variable's condition: the operator starts as the first allowed one, and the value
 * stays null, meaning unset, until set reads it or a subclass assigns it. set and toXML are
 * counterparts through the "op" attribute and the URL-encoded "value" attribute, and each subclass
 * gives the value its type in getFilterValue.
 */
package lmu.utils.filter;

import java.util.Vector;

import org.jdom.Element;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.XMLUtils;

/**
 * A condition "${var} op value" on one variable; unset until a value is given.
 */
public abstract class VarFilter<A> implements Cloneable {
	public static Vector<String> NUMBEROPERATORS = ObjectGetter.toVector("<", "<=", "==", "!=", ">=", ">");

	A typeobject;
	String var;
	Vector<String> operators;
	FilterType type;
	String operator;
	protected String filter_value;

	public VarFilter(A typeobject, String name, Vector<String> operators, FilterType type) {
		this.typeobject = typeobject;
		this.var = name;
		this.operators = operators;
		this.type = type;
		// The list of operators must not be empty, or get(0) throws.
		this.operator = operators.get(0);
	}

	public abstract Object getFilterValue();

	public boolean isSet() {
		return filter_value != null;
	}

	public String getVarName() {
		return var;
	}

	public String getFilterExpression() {
		return String.format("${%s} %s %s", var, operator, getFilterValue());
	}

	/**
	 * Reads operator and value from a "vf" element; a missing value unsets the filter.
	 */
	public void set(Element vf) {
		// An absent op keeps the current operator.
		String op = XMLUtils.getAttrib(vf, "op", operator, false);
		if (!operators.contains(op)) {
			throw new FRuntimeException("operator %s is not one of %s for %s", op, operators, var);
		}
		operator = op;
		filter_value = XMLUtils.decodeAttrib(vf, "value");
		// The result is unused; the call makes any parsing a subclass does run at once on the new
		// value.
		getFilterValue();
	}

	public Element toXML() {
		// The value goes through encodeAttrib, so an unset filter writes no value attribute at
		// all.
		Element vf = new Element("vf").setAttribute("var", var).setAttribute("op", operator);
		XMLUtils.encodeAttrib(vf, "value", filter_value);
		return vf;
	}

	@SuppressWarnings("unchecked")
	@Override
	public VarFilter<A> clone() {
		try {
			// A shallow copy: the clone shares typeobject and the operators vector with this
			// filter, while operator and value are its own fields.
			return (VarFilter<A>) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new FRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return isSet() ? getFilterExpression() : var + " (unset)";
	}
}
