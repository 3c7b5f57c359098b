package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DenseRegionLayouter;
import lmu.utils.ExceptionManager;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SingleIterator;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * Holds the regions of one dataset. regions, decorators and drawnPositions are parallel vectors,
 * so index i refers to the same region in each. addRegion is the only place that grows them, and
 * it keeps them the same length.
 */
public class RegionPlot{
/**define the line in the middle for optional vertical spaceing between the elements*/
public int Y_SPACER=2;//the vertical space left above each drawn element i.e. rectangle and not the logicalSize

/** to deserialize */
public static final String ELEM_NAME="regionplot", DECORATOR_NAME="decorator";

public String name; // name of corresponding dataset
public Object userObject;

public void setYRegion(int y_start, int y_end){ 
	this.y_start=y_start;
	this.y_end=y_end;
}
public boolean visible = true;

public String getName(){	return name;}
public boolean isVisible(){ return visible;}
public void setVisible(boolean visible){this.visible=visible;}

/**
 * -1 until a width is set. The zoom constructor takes it from the converter, and drawImages uses
 * it as the plot image width.
 */
public int width = -1 /* this is the logical number of elements*/ ;
Font f=null; 
int font_size=-1;
/** in y-axis these are the start and end coordinate of the region in the main image regarding user selection on the y-axis
 * I assume that region is also drawn on y-axis
 */
public int y_start=0;
public int y_end=0;
int min_space_between_regions=2;  

public void setMinSeparatorSpace(int min_space){
	this.min_space_between_regions=min_space;
}

static public class RegionDecorator{
	public boolean filled=true;
	public boolean connect=true;
	public Color color = Color.BLACK;
	public String label="";
	public RegionDecorator(){}
	public RegionDecorator(Color c, boolean _as_filled_rect){
		this(c,_as_filled_rect,true); // connect by default
	}
	/** @param draw_edges whether to lines (making rectangle or other polynoms) if many boxes*/
	public RegionDecorator(Color c, boolean _as_filled_rect, boolean draw_edges){ 
		this.color=c;
		this.filled=_as_filled_rect;
		this.connect=draw_edges;
	}
	public RegionDecorator(Element elm){
		label = XMLUtils.getAttrib(elm,"label", "", false);
		color=XMLUtils.getColor(elm, null,true);
		Boolean f = XMLUtils.getBooleanAttrib(elm, "filled", true);
		filled=f;
		connect = XMLUtils.getBooleanAttrib(elm, "connect", true);
	}
	public Element getXML(String name){
		Element ret = new Element(name);
		ret.setAttribute("filled",""+filled);
		ret.setAttribute("connect",""+connect);
		XMLUtils.writeColorAttrib(ret, this.color);
		ret.setAttribute("label",label);
		return ret;
	}
	/**
	 * this overrides just a stup of drawing methods,
	 * by default logical rectangles where connected
	 * @param off describes the y off set of the drawing area for this rectangle affects currently only y.
	 * @param logic_boxes
	 */
	public Rectangle drawRegions(DGraphics g, int off, Vector<Rectangle> logic_boxes){
		// An empty box list draws nothing and returns null. A caller storing that result then has
		// no hit area for the region.
		if(logic_boxes.size()==0) return null;
		int right = logic_boxes.size()-1;
		int fx = (int) logic_boxes.get(0).getX();
		int fy = off + (int) logic_boxes.get(0).getY();
		int h = (int) logic_boxes.get(0).getHeight();
		// The width runs from the first box's x to the last box's right edge. This assumes the
		// boxes are ordered by x.
		int w = (int) (logic_boxes.get(right).getX()+logic_boxes.get(right).getWidth())-fx;
		for(Rectangle box0:logic_boxes) draw(g, off, box0);
		{
			// Connector lines run at the vertical middle of the first box. For example, fy=4 and
			// h=18 give sep_y=13.
			int sep_y = (int) (fy+0.5*h);
			for(int i=1; i< logic_boxes.size();i++){
				Rectangle r0 = logic_boxes.get(i-1);
				Rectangle r1 = logic_boxes.get(i);
				// Each line joins the right edge of one box to the left edge of the next. Boxes at
				// x=10 w=5 and x=30 give a line from 15 to 30.
				int x0 = (int) (r0.getX()+ r0.getWidth());
				int x1 = (int) (r1.getX());
				if(this.connect) g.drawLine((int)x0, sep_y, (int)x1, sep_y);
			}
		}
		return new Rectangle(fx,fy,w,h);
	}
	/**
	 * Only y is shifted by off when painting. The returned rectangle is the unshifted logical one.
	 */
	public Rectangle draw(DGraphics g, int off, Rectangle logic){
		int x = (int) logic.getX();
		int y = off+(int) logic.getY();
		int h = (int) logic.getHeight();
		int w = (int) logic.getWidth();
		g.setColor(color);
		if(filled) g.fillRect(x,y,w,h);
		else g.drawRect(x,y,w,h);
		return logic;
	}
}
RegionDecorator default_decorator = new RegionDecorator();

/**
 * A null decorator entry means default_decorator is used. A null drawn position means the region
 * has not been laid out yet.
 */
Vector<Region1D> regions = new Vector<Region1D>();
Vector<RegionDecorator> decorators= new Vector<RegionDecorator>();
/** drawnPositions of the rectangles corresponding regions */
Vector<Rectangle> drawnPositions = new Vector<Rectangle>();

/**
 * Height of one layout row in pixels. The plot height is rows times 20, so 3 rows give 60.
 */
int region_ywidth = 20; // this is in pixels
public Element getSerializedXML(){
	Element ret= new Element(ELEM_NAME);
	ret.setAttribute("name", name);
	ret.addContent(default_decorator.getXML(DECORATOR_NAME));
	for(int i=0; i< regions.size(); i++){
		Element elm = new Element("r");
		Region1D reg = regions.get(i);
		elm.setAttribute("x1",""+reg.getX1());
		elm.setAttribute("x2",""+reg.getX2());
		// A region without its own decorator writes no child element and loads back with a null
		// decorator.
		RegionDecorator dec = decorators.get(i);
		if(dec!=null) elm.addContent(dec.getXML(DECORATOR_NAME));
		ret.addContent(elm);
	}
	return ret;
}
/** to load the region of user from file */
public RegionPlot(int width, Element root){
	this.width=width;
	this.name = XMLUtils.getAttrib(root,"name",null,true);
	this.default_decorator = new RegionDecorator(root.getChild(DECORATOR_NAME));
	for(Element elm:XMLUtils.getChildren(root, "r")){
		int x1 = XMLUtils.getIntAttrib(elm,"x1",null);
		int x2 = XMLUtils.getIntAttrib(elm,"x2",null);
		Element decxml = elm.getChild(DECORATOR_NAME);
		RegionDecorator dec = null;
		if(decxml!=null) dec = new RegionDecorator(decxml);
		// Loaded regions carry a null object, so lookups by object never match them, only lookups
		// by coordinates.
		this.addRegion(new Region1D(x1, x2, null), dec);
	}
}
public RegionPlot(){;}

/**
 * Maps each zoomed region to its original. Only the zoom constructor fills it.
 */
HashMap<Region1D, Region1D> converted_regions=new HashMap<Region1D, Region1D>();

/**
 * Copies a plot with every region converted through conv. Decorators, including the default, are
 * shared by reference with orig, not copied.
 */
public RegionPlot(RegionPlot orig, ZoomedCoordinateConverter conv){
	this.name=orig.name;
	this.userObject=orig.userObject;
	this.visible=orig.visible;
	this.f=orig.f;
	this.font_size=orig.font_size;
	this.min_space_between_regions=orig.min_space_between_regions;
	this.default_decorator=orig.default_decorator;
	this.width=conv.getZoomedLength();
	for(int i=0;i<orig.regions.size();i++){
		Region1D orig_reg = orig.regions.get(i);
		Region1D zoomed;

		if (orig_reg==null) addRegion(zoomed=null, null);
		else if(orig_reg instanceof RegionVector){
			RegionVector orig_regs = (RegionVector) orig_reg;
			RegionVector zoomed_regs = new RegionVector();
			zoomed_regs.setObject(orig_regs.getObject());
			// Each segment is converted on its own, and the vector keeps the original object so
			// lookups by object still find it.
			for(Region1D seg:orig_regs.getRegions()) {
				Region1D zoom_seg = conv.getConvertedRegion(seg);
				zoomed_regs.addRegion(zoom_seg);
			}
			converted_regions.put(zoomed_regs, orig_regs);
			addRegion(zoomed_regs,orig.decorators.get(i));
		}else{
			zoomed = conv.getConvertedRegion(orig_reg);
			converted_regions.put(zoomed, orig_reg);
			addRegion(zoomed,orig.decorators.get(i));
		}
	}
}
public void setWidth(int width){	this.width=width;    
}
public int getDataWidth(){return width;}

/** get or set the default decorator */
public RegionDecorator getDefaultDecorator(){	return this.default_decorator;}
public RegionPlot setDefaultDecorator(RegionDecorator rd){
	default_decorator=rd;
	return this;
}
/**
 * Returns the first index that matches, in insertion order. An entry matches when its object is
 * identical (==) to object or to reg's object, or when it has the same x1 and x2 as reg. Throws if
 * nothing matches.
 */
int getRegionIndex(Region1D reg, Object object){
	for(int i=0; i< regions.size();i++){
		Region1D oreg = regions.get(i);
		if(object!=null && oreg.getObject()==object || (reg!=null && reg.getObject()!=null &&oreg.getObject()==reg.getObject())) return i;
		if(reg!=null &&
				reg.getX1()==oreg.getX1() && reg.getX2()==oreg.getX2()) return i;
	}
	throw new RuntimeException("cannot find region : "+reg+" to object: "+object+ " in "+name);
}
public RegionDecorator getDecorator(Region1D reg, Object object){
	int i = getRegionIndex(reg, object);
	return decorators.get(i);
}
public RegionDecorator addDecorator(Region1D reg, Object object){
	RegionDecorator d;
	int i = getRegionIndex(reg, object);
	d=decorators.get(i);
	// Creates a per-region decorator on first request, so editing it leaves default_decorator and
	// the other regions unchanged.
	if(d==null) decorators.set(i, d = new RegionDecorator());
	return d;
}
 /**
  * IMPORTANT: this reg has to be inserted with addRegion before
  * if adds a region decoartor and if region is not found it will throw an exception
  */
public RegionDecorator addDecorator(Region1D reg){
	return addDecorator(reg, reg.getObject());
	
}
public RegionDecorator addDecorator(int xa1, int xa2){ return addDecorator(new Region1D(xa1,xa2,null), null);}
public RegionDecorator addDecorator(Object o){ return this.addDecorator(null, o); }

public RegionDecorator getDecorator(Object o){ 
	return this.getDecorator(null,o); }
public RegionDecorator getDecorator(Region1D r){
	 return this.getDecorator(r,r.getObject());
 }
public RegionDecorator getDecorator(int x1,int x2){
	return this.getDecorator(new Region1D(x1,x2,null), null); 
}
public void addRegion(Region1D reg){ addRegion(reg,  null); }
public void addRegion(Region1D reg, RegionDecorator dec){
	// Null is rejected so that a region always exists at every index the other vectors hold.
	if(reg==null) throw new RuntimeException("region should be not null for "+name+ " invoker: "+ExceptionManager.logCallerStack());
	regions.add(reg);
	decorators.add(dec);
	// Stays null until a layout pass sets it. getRegion skips null positions.
	drawnPositions.add(null);
}
public Region1D getRegion(int mx, int my, boolean converted){
	Region1D reg = getRegion(mx,my);
	if(converted&&reg!=null){
		// Falls back to the region itself when it did not come from a zoom.
		Region1D zom = converted_regions.get(reg);
		return zom==null? reg:zom;
	}else return reg;
}
/**
 * my is in the enclosing image's coordinates, and the y range is inclusive. With y_start=100,
 * my=115 becomes 15, which falls in the first row.
 */
public Region1D getRegion(int mx, int my){
	if(my>y_end|| my<y_start) return null;
	my-=y_start;
	for(int i=0; i<regions.size();i++){
		Rectangle r = drawnPositions.get(i);
		if(r!=null&&r.contains(mx,my))
		return regions.get(i);
	}
	return null;
}
void drawRect(Graphics2D g, Rectangle rect, boolean filled){
	int x = (int) rect.getMinX();
	int w = (int) rect.getMaxX()-x;
	int y = (int) rect.getMinY();
	int h = (int) rect.getMaxY()-y;
	if(filled) g.fillRect(x, y, w, h);
	else g.drawRect(x, y, w, h);
}

public RegionImageDrawer getDrawer(){
	return new RegionImageDrawer();
}
/** draws the regions of the enclosing plot and its label image,
 * not static because it works on the data of the enclosing plot
 */
public class RegionImageDrawer{
	public RegionPlot getPlot(){return RegionPlot.this;}
	BufferedImage label_im;
	Vector<Region1D> indexed_regions = new Vector<Region1D>();
	/**
	 * These are separate from the plot's y_start and y_end. paintSlice uses this y_start as the
	 * drawing offset.
	 */
	public int y_start=0;
	public int y_end=0;
	public int getHeight(){ return height;}
	int height=0;
	/** 
	 * get the label image for this region plot
	 * @return one band image and variable size 
	 */
	public BufferedImage getLabelImage(){return label_im;}

	/**
	 * draws the regions overlapping the x range from slice_start to slice_end
	 * @param slice_start
	 * @param slice_end
	 */
	void paintSlice(DGraphics g, int slice_start, int slice_end){
		for(int i=0; i< regions.size(); i++){
			Rectangle draw = drawnPositions.get(i);
			if(draw==null) continue;//invisible
			// Skips regions whose drawn span lies entirely outside [slice_start, slice_end].
			if(draw.getMaxX()<slice_start||(draw.getX()>slice_end)) continue;
			RegionDecorator decor = decorators.get(i);
			if(decor==null) decor=default_decorator;
			Vector<Rectangle> recs = region2boxes.get(i);
			if(recs.size()==1) decor.draw(g,y_start, (Rectangle) recs.get(0));
			else decor.drawRegions(g, y_start, recs);
		}
	}
	Vector<Vector<Rectangle>> region2boxes=new Vector<Vector<Rectangle>>();
	public RegionImageDrawer(){
		
		for (int i=0; i< regions.size();i++){
			Vector<Rectangle> v = new Vector<Rectangle>();
			region2boxes.add(v);
			Region1D reg = regions.get(i);
			// The copy stores its index as its object so that layout rows can be mapped back to
			// regions.
			indexed_regions.add(new Region1D(reg.getX1(), reg.getX2(), i));
		}
		Vector<Vector<Region1D>> ys = DenseRegionLayouter.getDenseLayout(min_space_between_regions, indexed_regions.iterator());
		// At least one row, so the height is never zero. An empty plot is still 20 px high.
		int h=ys.size()>0?ys.size():1;
		height=(int) (region_ywidth*h);
		Pair str_lengh = ImageUtils.getDrawnTextDimension(f, font_size, new SingleIterator(name), 1);
		// The label image is 30 px wider than the text.
		label_im = ImageUtils.getWhiteImage(((Integer) str_lengh.getFirst()).intValue()+30, height);
		Graphics2D g = label_im.createGraphics();
		g.setColor(Color.BLACK);
		// Centers the text vertically. A height of 20 and text height of 12 give y=4, with the
		// baseline at 16.
		int y= (int)((height-((Integer) str_lengh.getSecond()).intValue())*0.5);
		if(font_size>0) g.setFont(g.getFont().deriveFont((float)font_size).deriveFont(Font.BOLD));
		g.drawString(name, 0, y+((Integer) str_lengh.getSecond()).intValue());
		g.dispose(); 
		for(int i=0;i<ys.size();i++){
			int h_off = (int) region_ywidth*i;
			Vector<Region1D> row = ys.get(i);
			for (Region1D ireg: row){
				int ind=(Integer)ireg.getObject();
				Vector<Rectangle> recs = region2boxes.get(ind);
				Region1D reg = regions.get(ind);
				// rect spans the whole region and is used for hit testing. recs holds the
				// per-segment boxes that are actually painted. Y_SPACER leaves a gap above each
				// row.
				Rectangle rect=new Rectangle(reg.getX1(), h_off+Y_SPACER, reg.getLength(), region_ywidth-Y_SPACER);
				if(reg instanceof RegionVector){
					RegionVector rv = (RegionVector)reg;
					for(Region1D zoomed_re:rv.getRegions()) recs.add(new Rectangle(zoomed_re.getX1(),h_off+Y_SPACER,zoomed_re.getLength(),region_ywidth-Y_SPACER));
				}else{
					recs.add(rect);
				}
				drawnPositions.set(ind, rect);
			}
		}
	}
}
protected Rectangle getDrawn(Region1D reg){
	// Matches by identity, not by coordinates.
	for(int i=0; i<regions.size();i++)if(reg==regions.get(i)) return this.drawnPositions.get(i);
	return null;
}
public void setFontSize(int points){ this.font_size=points;}
/**
 * draw the labels and the plot
 * this is depending on each region data but the region names
 * have not all be same size and also region lengths on x have not be same size
 * but y has to fit also in the start region or stretch exceed the region range
 * @param label
 * @param plotimage
 */
public void drawImages(DGraphics label, DGraphics plotimage ){
	// Recomputes the layout independently of RegionImageDrawer, using a fixed 2 px top gap instead
	// of Y_SPACER.
	Vector<Region1D> indexed_regions = new Vector<Region1D>();
	for(int i=0; i< regions.size();i++){
		Region1D reg = this.regions.get(i);
		indexed_regions.add(new Region1D(reg.getX1(), reg.getX2(), i));
	}
	Vector<Vector<Region1D>> ys = DenseRegionLayouter.getDenseLayout(min_space_between_regions, indexed_regions.iterator());
	int h=ys.size()>0?ys.size():1;
	int height = (int) (region_ywidth*h);
	// the name is measured in the font it is drawn in
	if(this.font_size>0) 
		label.setFont(null, this.font_size);
	int pix_height = label.getFontHeight();
	label.setSize(label.getTextWidth(name)+30, height);
	label.setColor(Color.BLACK);
	int y= (int)((height-pix_height)*0.5);
	if(this.font_size>0) 
		label.setFont(null, this.font_size);
	label.drawString(name, 0, y+pix_height);
	label.dispose();
	plotimage.setSize(width, height);
	DGraphics g = plotimage;
	for(int i=0;i<ys.size();i++){
		int h_off= i* region_ywidth;
		Vector<Region1D> row = ys.get(i);
		for (Region1D ireg: row){
			int ind=(Integer)ireg.getObject();
			RegionDecorator rd = decorators.get(ind);
			if(rd==null) rd=default_decorator;
			Region1D reg = regions.get(ind);
			Rectangle rect=null;
			if(reg instanceof RegionVector){
				RegionVector rv = (RegionVector)reg;
				Vector<Rectangle> recs = new Vector<Rectangle>();
				for(Region1D zoomed_re:rv.getRegions()) recs.add(new Rectangle(zoomed_re.getX1(),h_off+2,zoomed_re.getLength(),this.region_ywidth-2));
				// For segmented regions, the hit area is the span returned by drawRegions.
				rect=rd.drawRegions(g, 0, recs);
			}
			else{
			 rect=new Rectangle(reg.getX1(), h_off+2, reg.getLength(), this.region_ywidth-2);
			 rd.draw(g,0,rect);
			}
			// Records positions for later hits through getRegion.
			drawnPositions.set(ind, rect);
		}
	}
	g.dispose();
}
/** a pair holds 
 * first : for the label as white image whith a single band
 * second ; the RGB image for the region plot
 */
public Pair<BufferedImage, BufferedImage> getImages(){
	ImageGraphics gl = new ImageGraphics();
	ImageGraphics gp = new ImageGraphics();
	this.drawImages(gl, gp);
	return new Pair<BufferedImage, BufferedImage>(gl.getImage(), gp.getImage());
}
}
