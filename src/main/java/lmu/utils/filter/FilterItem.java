/*
 * Named filter over a vector of items, in one of two modes. Var-filter mode holds VarFilters and a
 * VFilterer; expression mode holds a function that turns expression text into a VFilterer, plus
 * the variables the expression may use. A non-null variables vector selects expression mode.
 * filter returns the kept items and adds rejected ones to skipped. setFilter and toXML read and
 * write the item's state as a FilterItem XML element.
 */
package lmu.utils.filter;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class FilterItem<A> {

	Logger log = LogConfig.getLogger();
	
	String label;
	String type;
	String filtername;
	Vector<VarFilter> varfilters;
	VFilterer<A>  filterer;
	String expression;
	Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables = null;
	Function<String, VFilterer<A>> expression2filter ;

	public static final String FILTER_ITEM = "FilterItem";
	
	public FilterItem(String label, String filtername,
						Vector<VarFilter> varfilters, 
						VFilterer<A> filterer) {
		this.label = label;
		this.filtername = filtername;
		this.filterer = filterer;
		this.varfilters = varfilters;
	}

	public FilterItem(String label, String filtername, 
						Function<String,VFilterer<A>> expression2filter, 
						Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> variables) {
		this.label = label;
		this.filtername = filtername;
		this.expression2filter = expression2filter;
		this.variables = variables;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	
	/**
	 * The mode follows only from variables, which the expression constructor sets and the
	 * var-filter constructor leaves null.
	 */
	public boolean isExpressionBased() {
		return variables != null;
	}
	
	public Vector<Pair<String, SimpleTypeConverter.SIMPLETYPE>> getFilterVariables() {
		return variables;
	}
	
	@Override
	public String toString() {
		return isExpressionBased()?String.format("%s expression: %s on variables: %s", label, expression, variables)
							:	String.format("%s : %s", label, varfilters);

	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return isExpressionBased()?"expression based":type;
	}
	
	/**
	 * Var-filter mode clones each VarFilter, so editing the copy leaves the original untouched;
	 * expression mode shares the function and the variables vector and does not carry over the
	 * expression text.
	 */
	@Override
	public FilterItem clone() {
	return isExpressionBased()? 
					new FilterItem(label, filtername, expression2filter, variables) :
					new FilterItem(label, filtername, ObjectGetter.map(varfilters, vf -> vf.clone()), filterer);
	}
	
	public Vector<A> filter(Vector<A> data, Vector<A> skipped) {
		if(isExpressionBased()) {
			log.info("build filter from expression: >%s< on variables: %s", expression, variables);

			// The filterer is rebuilt on every call, so a new setExpression value takes effect on
			// the next filter call.
			filterer = expression2filter.apply(expression);
		}
		
		// In expression mode varfilters is null, because that constructor leaves it unset.
		return filterer.filter(varfilters, data, skipped);
	}

	public String getFilterName() {
		return filtername;
	}
	
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Matches on the var field, so a name with no filter gives whatever filterOne returns for no
	 * match.
	 */
	public VarFilter getFilter(String name) {
		return ObjectGetter.filterOne(varfilters, v -> v.var.equals(name));
	}
	
	public Vector<VarFilter> getFilters() {
		return varfilters;
	}
	
	/**
	 * label and filtername are read as required attributes; expression mode then rebuilds
	 * variables from the "variable" children.
	 */
	public void setFilter(Element selem) {

		label = XMLUtils.getAttrib(selem, "label", null,true);
		filtername = XMLUtils.getAttrib(selem, "filtername", null,true);
		if(isExpressionBased()) {
			expression = XMLUtils.decodeAttrib(selem, "expression");
			variables = new Vector<>();
			for(Element pelem : XMLUtils.getChildren(selem, "variable")) {
				variables.add(Pair.create(XMLUtils.getAttrib(pelem, "name",null,true),
										SimpleTypeConverter.SIMPLETYPE.get(XMLUtils.getAttrib(pelem, "type",null,true))));
			}
			
			return;
		}
			
		// Each "vf" child is applied to the existing VarFilter with the same variable name, and an
		// unknown name throws.
		HashMap<String, VarFilter> e2v = ObjectGetter.buildReverseMap(varfilters, vf -> vf.getVarName());
		 
		for(Element ve : XMLUtils.getChildren(selem, "vf")) {
			
			VarFilter vf = e2v.get(XMLUtils.getAttrib(ve, "var",null,true));
			if(vf == null)
				throw new FRuntimeException("unknown variable: %s in %s known variables: %s",
						XMLUtils.getAttrib(ve, "var",null,true),
																				label, e2v.keySet());			
			vf.set(ve);
		}
	}
	
	public Element toXML() {
		if(isExpressionBased()) {
			// Returns null when there is nothing to store: no expression in expression mode, or no
			// set filter in the other mode.
			if(expression == null) return null;
			Element elem = new Element(FILTER_ITEM);
			elem.setAttribute("label", label);
			elem.setAttribute("filtername", filtername);
			XMLUtils.encodeAttrib(elem, "expression", expression);
			for(Pair<String, SimpleTypeConverter.SIMPLETYPE> p : variables) {
				Element ve = new Element("variable");
				
				ve.setAttribute("name", p.getFirst());
				// Written with getName and read back by SIMPLETYPE.get in setFilter.
				ve.setAttribute("type", p.getSecond().getName());
				elem.addContent(ve);
			}
			
			return elem;
		}
		
		Vector<VarFilter> setfilters = ObjectGetter.filter(varfilters, vf -> vf.isSet());
		if(setfilters.size() == 0)
			return null;
		Element elem = new Element(FILTER_ITEM);
		elem.setAttribute("label", label);
		elem.setAttribute("filtername", filtername);

		// Only set filters are written, so unset ones keep their current values when read back.
		ObjectGetter.apply(setfilters, vf -> elem.addContent(vf.toXML()));
		
		return elem;
		
		
	}
}
