/*
 * A plot element for R's abline. It stores vertical positions, horizontal positions, intercept and
 * slope in the shared PlotConfiguration and keeps only the returned indices. The getters read the
 * values back through those indices. RAblineConfigurator turns the values and the line options
 * into an R abline(...) command string. It gives no axis range and adds a legend entry only when
 * showInLegend is set.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Shape;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Rsession;
import lmu.utils.Tuple;

public class Abline extends PlotElement implements LineObject{

    int width = 1;  
    
    Line.STYLE style = Line.STYLE.CONTINUOUS;
    boolean showInLegend = false;
    
    /**
     * Indices returned by config.addData. The getters cast the stored data back to the types the
     * constructors put in.
     */
    Integer ind_v;
    Integer ind_h;
    Integer ind_intercept;
    Integer ind_slope;

    /**
     * When null, the data names are derived from unique_name plus a suffix.
     */
    String unique_v_name = null;
    String unique_h_name = null;
    String unique_intercept_name = null;
    String unique_slope_name = null;
    
    /**
     * For example, a unique_name of "a1" gives "a1.h".
     */
    public String getHname(){
        if(unique_h_name!=null)return unique_h_name;
        return unique_name+".h";
    }
    public String getVname(){
        if(unique_v_name!=null)return unique_v_name;
        return unique_name+".v";
    }
    
    public String getInterceptName(){
        if(unique_intercept_name!=null)return unique_intercept_name;
        return unique_name+".intercept";
    }
    public String getSlopeName(){
        if(unique_slope_name!=null)return unique_slope_name;
        return unique_name+".slope";
    }
    
    public Vector<Double> getV(){
        return (Vector<Double>) config.getData(ind_v);
    }

    public Vector<Double> getH(){
        return (Vector<Double>) config.getData(ind_h);
    }
 
    public Double getIntercept(){
        return (Double) config.getData(ind_intercept);
    }
                    
    public Double getSlope(){
        return (Double) config.getData(ind_slope);
    }
          
    /**
     * Wraps the single v and h values in one-element vectors so that both constructor forms store
     * vectors. A null value stays in the vector as a null element.
     */
    public Abline(String name, PlotConfiguration config,
            Double v, Double h, Double intercept, Double slope
    ){
        super.setName(name);
        super.setConfig(config);          
        Vector<Double> hlist = new Vector<>();
        hlist.add(h);        
        Vector<Double> vlist = new Vector<>();
        vlist.add(v);
        ind_h = config.addData(hlist, getHname());
        ind_v = config.addData(vlist, getVname());
        ind_intercept = config.addData(intercept, getInterceptName());
        ind_slope = config.addData(slope, getSlopeName());
    }
    
    public Abline(String name, PlotConfiguration config,
            Double v, Double h, Double intercept, Double slope,
            Color color, Line.STYLE style,
            Integer width, Boolean show_in_legend
    ){
        this(name, config, v, h, intercept, slope);
        setParameter(color, style, width);
        // A null show_in_legend counts as false.
        showInLegend = Boolean.TRUE.equals(show_in_legend);
    }
    
    /**
     * Stores the given v and h vectors as they are, without wrapping them.
     */
    public Abline(String name, PlotConfiguration config,
            Vector<Double> v, Vector<Double> h, Double intercept, Double slope
    ){
        super.setName(name);
        super.setConfig(config);          
        ind_h = config.addData(h, getHname());
        ind_v = config.addData(v, getVname());
        ind_intercept = config.addData(intercept, getInterceptName());
        ind_slope = config.addData(slope, getSlopeName());
    }
    
    public Abline(String name, PlotConfiguration config,
            Vector<Double> v, Vector<Double> h, Double intercept, Double slope,
            Color color, Line.STYLE style,
            Integer width, Boolean show_in_legend
    ){
        this(name, config, v, h, intercept, slope);
        setParameter(color, style, width);
        showInLegend = Boolean.TRUE.equals(show_in_legend);
    }
      
    public void setLegendShowing(Boolean showing){
        showInLegend = showing;
    }
    public boolean getLegendShowing(){
        return showInLegend;
    }
    
    @Override
    public int getWidth(){
        return width;
    }
    
    @Override
    public LineObject setWidth(int width){
        this.width = width;
        return this;
    }
    
    /**
     * Style and width are passed to setOptionalParameter together with their current values.
     */
    public void setParameter(Color color, Line.STYLE style, Integer width){
        this.setColor(color);
        this.style = (Line.STYLE) setOptionalParameter(this.style,style);
        this.width = (Integer) setOptionalParameter(this.width,width);
    }

    /**
     * Adds style and width entries to the parent's options. Each entry names its setter and reads
     * its value through the getter named in the ReflectedObject.
     */
    @Override
    public HashMap<String,PlotOption> getOptions(){
        HashMap<String,PlotOption> pos = new HashMap<>();
        pos.putAll(super.getOptions());
        pos.put("style" , new PlotOption("style" , "setStyle", 
                new ReflectedObject<>(null, "getStyle"),style.getClass()));            
        pos.put("width" , new PlotOption("width" , "setWidth", 
                new ReflectedObject<>(null, "getWidth"),Integer.class));
        return pos;
    }
    
    @Override
    public Line.STYLE getStyle(){
        return style;
    }
    
    @Override
    public LineObject setStyle(Line.STYLE style){
        this.style = style;
        return this;
    }

    
    /**
     * An abline has no data points, so all three data accessors return null.
     */
    @Override
    public Collection<Object> getDataAt(Shape x){return null;}
    @Override
    public Collection<Object> getData(){return null;};
    @Override
    public Collection<Tuple<Object>> getDataWithCoordinates(){return null;}
                
    public static class RAblineConfigurator extends RLineObjectConfigurator{
        
        @Override
        public String getCommand(PlotElement pe, boolean fit_window){
            // The type check comes first, so the cast below cannot fail with a ClassCastException.
            checkPEtype(pe);
            Abline ac = (Abline)pe;

            String line_options = getOptions(ac);
            // A null intercept or slope is written as the R value NULL. v and h go through
            // Rsession.c, and the line options are appended last.
            return String.format("abline(a=%s,"+
                             " b=%s,"+
                             " v=%s,"+
                             " h=%s,"+
                             " %s)",
            ac.getIntercept()==null ? "NULL" : Rsession.getRdouble(ac.getIntercept()),
            ac.getSlope()==null     ? "NULL" : Rsession.getRdouble(ac.getSlope()),
            Rsession.c(ac.getV()),
            Rsession.c(ac.getH()),
            line_options
            );
        }

        /**
         * The abline gives no range for either axis.
         */
        @Override
        public Pair<Double, Double> getXplotRange(PlotElement pe, boolean fit_window){
            return null;
        }

        @Override
        public Pair<Double, Double> getYplotRange(PlotElement pe, boolean fit_window){
            return null;
        }

        /**
         * numberOfLegendElements, addLegendName and configureLegend all test the same flag, so the
         * legend count, the names and the settings stay aligned.
         */
        @Override
        public int numberOfLegendElements(PlotElement pe){
            return ((Abline)pe).getLegendShowing()?1:0;
        }
        
        @Override
        public void addLegendName(PlotElement pe, Collection<String> names){
            if(((Abline)pe).getLegendShowing())
                names.add(pe.getName());
        }
          
        @Override
        public void configureLegend(PlotElement pe, int index, 
                HashMap<String, String[]> leg, int point_size){
            Abline ac = (Abline)pe;
            if(ac.showInLegend){
                // Only the first entry of the colour list is used for the legend.
                getSetting("col", "0", leg, point_size)[index] = PlotElementRConfigurator.RCOLOR.getRname(pe.color.firstElement());
                getSetting("lwd", "-1", leg, point_size)[index] = ac.getWidth()+"";
                getSetting("lty", "0", leg, point_size)[index] = style2lty.get(ac.getStyle())+"";
            }
        }
        
        
        /**
         * throws a runtime exception if pe is not an Abline
         * @param pe 
         */
        public void checkPEtype(PlotElement pe){
            if(pe instanceof Abline)return;
            ExceptionManager.throwRuntimeException("wrong "+
                    "configurator for "+pe.getClass()+" can only plot Abline");
        }
    }
}
