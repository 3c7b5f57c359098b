/*
 * Wraps a Newick tree string as a plot element whose drawing is done in R, with the nested
 * configurator producing the R command text. The first getCommand call emits code that loads the
 * ape library and parses the Newick text into a variable named by the element's unique_name. It
 * then sets saved, so later calls emit only the plot command with direction dir. Data queries,
 * plot ranges and legend hooks return null, zero or nothing.
 */
package lmu.utils.plotting;

import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

public class Tree extends PlotElement{
//for the moment im using just R for this
String newick;
/**
 * Passed quoted to R's plot as its dir argument; "u" is the only value this class assigns.
 */
String dir="u";
public Tree(String name, Rplot.RPlotConfiguration config, String newick){
	this.setName(name);
	super.setConfig(config);
	this.newick=newick;
}
public Collection<Object> getDataAt(Shape selectedRegion){ return null;}
public Collection<Object> getData(){ return null;}
public Collection<Tuple<Object>> getDataWithCoordinates(){return null;}
public static class RTreeConfigurator extends PlotElement.PlotElementRConfigurator{
	public void checkPlotElement(PlotElement elm){ 
		if(!(elm instanceof Tree))ExceptionManager.throwRuntimeException("wrong configurator for "+elm.getClass()+ " can only plot Tree");
	}
	@SuppressWarnings("unused")
	@Override
	public String getCommand(PlotElement elm, boolean fit_window) {
		this.checkPlotElement(elm); // throws ex
		Tree generic = (Tree) elm;
		String com="";
		// The read.tree step is emitted once per element, so later commands rely on the variable
		// already existing in the R session that received the first command.
		if(!generic.saved){
			com += "library(ape);\n";
			com += generic.unique_name+"<-read.tree(text="+Rsession.quote(generic.newick)+");\n";
			generic.saved=true;
		}
		com += "plot("+generic.unique_name+", dir="+Rsession.quote(generic.dir)+");\n";
		return com;
	}
	@SuppressWarnings("unused")
	@Override
	public Pair<Double, Double> getXplotRange(PlotElement elm, boolean fit_window) {return null;		
	}
	@SuppressWarnings("unused")
	@Override
	public Pair<Double, Double> getYplotRange(PlotElement elm, boolean fit_window) {return null;
	}
	@SuppressWarnings("unused")
	@Override
	public void configureLegend(PlotElement elm, int idx, HashMap<String, String[]> config, int n_legend_elements) {
	}
	@SuppressWarnings("unused")
	@Override
	public int numberOfLegendElements(PlotElement elm) {
		return 0;
	}
}
}
