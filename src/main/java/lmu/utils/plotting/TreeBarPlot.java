/*
 * Builds a two-panel image with R: a bar chart of per-node values above a plot of a Newick tree.
 * addBar asks a ValueGetter once per node name and appends one (bar name, node name) entry with
 * its value to bp_matrix, plus one colour per bar, so all bars must be added before plotting. plot
 * configures R, draws the barplot into the upper of two stacked panels, sends the Tree command for
 * the lower panel and saves the device image to a file. getPlottedImage goes through a temporary
 * PNG file and reads it back.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.Rsession;

/** 
 * this makes a phylo tree with barplot above in order to assign values in a newick tree per barchart
 */
public class TreeBarPlot{

String legendpos="topright";
String newick =null;
int width=600;
int height=600;
Collection<String> node_names;
Vector<String> barnames=new Vector<String>();
Vector<Color> colors = new Vector<Color>();
public interface ValueGetter{
	public Object get(String node_name);
}

/**
 * 
 * @param node_names names in the order for barplots in the graphics
 * @param newick the newick tree to display
 */
public TreeBarPlot(Collection<String> node_names, String newick){
	this.node_names=node_names;
	this.newick=newick;
}
public void addBar(String name, ValueGetter values){ addBar(name, values,(Color)null); }
public void addBar(String name, ValueGetter values, String str_color){ addBar(name, values, ColorManager.getColor(str_color)); }
/**
 * Shared by every addBar call made without a colour, so automatic colours depend on the order in
 * which bars are added.
 */
Iterator<Color> it=ColorManager.getColorIterator();
public void addBar(String name, ValueGetter values, Color col){
	if(col==null) col = it.next();
	this.barnames.add(name);
	for(String nname:node_names){
		// Entries follow the iteration order of node_names; a value is stored exactly as the
		// getter returns it.
		bp_matrix.add(new Pair<Pair<String,String>,Object>(new Pair<String,String>(name,nname),values.get(nname))); 
	}
	this.colors.add(col);
}
/**
 * per bar name and node name the value to plot
 */
Vector<Pair<Pair<String,String>,Object>> bp_matrix=new Vector<Pair<Pair<String,String>,Object>>();

boolean logy = false;
double treelabelscale=1.0;
public void setLogY(boolean y){ this.logy=y;}
public void setTreeLabelScale(double scale){ this.treelabelscale=scale;}
public void setLegedPos(String pos){ this.legendpos=pos;}
File debugFile=null;
public void setDebugFile(File f){ this.debugFile=f;}
void plot(Rsession rs_,String extension, File out){
	// A session created here is destroyed in the finally block, while a session passed in by the
	// caller is left open.
	boolean single_session=rs_==null;
	Rsession rs= single_session?new Rsession():rs_;
	try {
		Rplot.RPlotConfiguration conf = new Rplot.RPlotConfiguration();
		conf.setWidth(width);
		conf.setHeight(height);
		conf.setScale(treelabelscale);
	
		conf.setLogY(logy);
		Barplot bp = new Barplot("barplot", conf, bp_matrix, false,true, null, null,colors.toArray(new Color[0]));
		bp.hideXLabels();
		conf.setAxes(null,null);
		conf.setXlabel("");
		conf.setYlabel("");
		conf.setMargins(0d, 4d,4.0,2d);
		if(legendpos!=null) conf.configureLegend(legendpos);
		Rplot rp = new Rplot(conf,rs);
		// Splits the device into two rows, one above the other; it is sent before rp.plot so the
		// barplot lands in the top panel and the tree in the bottom one.
		rp.session.invokeCommand("par(mfrow=c(2,1))", true, true);
		rp.plot(false);

		rp.session.invokeCommand("axis(2)", true, true);
		// Bottom 2, left 4, top 0 and right 2 lines, so the tree panel starts directly below the
		// bars.
		rp.session.invokeCommand("par(mar=c(2,4,0,2))", true, true);

		Rplot.RPlotConfiguration config2 = new Rplot.RPlotConfiguration();
		Tree tree = new Tree("tree", config2, this.newick);
		Tree.RTreeConfigurator conf_tree = new Tree.RTreeConfigurator();
		rp.session.invokeCommand(conf_tree.getCommand(tree, true),true,true);
	
		if(debugFile!=null) rp.savePlotCommandFile(debugFile);
		rp.endDevice();
		ImageUtils.saveImage(rp.getBufferedImage(), out);
	
	} finally {
		// also when a command or the image fails
		if(single_session) rs.destroy();
	}
}
public void setSize(int width, int height){this.width=width; this.height=height;}
public void plot(File out){ this.plot(null, out); }
public void plot(Rsession rs, File out){
	// Takes the text after the last dot, e.g. "plot.png" gives "png"; a name without a dot gives
	// the whole name.
	String extension = out.getName().split("\\.")[out.getName().split("\\.").length-1];
	this.plot(rs, extension,out);
}
public BufferedImage getPlottedImage(){return this.getPlottedImage(null);}
public BufferedImage getPlottedImage(Rsession rs){
	File out=null;
	try{
		out=File.createTempFile("XXX", ".png");
	}catch(IOException ioe){ throw new RuntimeException("i/o error: "+ioe.getMessage()+" at creating tmpfile",ioe); }
	this.plot(rs,out);
	BufferedImage ret = ImageUtils.readImage(out);
	out.delete();
	return ret;
}
}
