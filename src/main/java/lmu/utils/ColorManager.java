/*
 * Builds java.awt colors for plots: grays, a fold-change shading, a fixed cycle of ten colors,
 * named colors looked up by string, sine-wave palettes and brightness changes. PREDEFINED_COLOR
 * constants register their lowercase names with EnumGetter as they are created. getColor(String)
 * tries those names first and falls back to a packed RGB integer.
 */
package lmu.utils;

import java.awt.Color;
import java.util.Iterator;
import java.util.Vector;

public class ColorManager {
    /**
     * i must lie in 0..255, as java.awt.Color requires.
     */
    public static Color getGray(int i){
        return new Color(i,i,i);
    }

    /**
     * Spreads num grays upward from 100 in steps of 150/num, truncated. For example, num 4 gives
     * step 37 and the grays 100, 137, 174 and 211, all below 250.
     */
    public static Iterator<Color> getGrayIterator(int num){
        int step = (int)(150.0/num);
        Vector<Color> colors = new Vector<>();
        for(int i=0;i<num;i++){
            colors.add(getGray(100+i*step));
        }
        return colors.iterator();
    }

    /**
     * Shades a fold change. frac is |fc| capped at maxfc, then divided by maxfc. Green stays full
     * for a positive fc and red stays full for zero or a negative fc, while the other channels
     * fade by frac. With maxfc 2, fc 1 gives (0.5, 1, 0.5), fc -3 gives pure red, and fc 0 gives
     * white.
     */
    public static Color getColor(Double maxfc, Double fc){
        if(fc==null) return Color.GRAY;
        float fcfc = (float)Math.min((float)Math.abs(fc), maxfc);
        float frac = fcfc / maxfc.floatValue();
        float red = 1.0f-frac;
        float green = 1.0f-frac;
        float blue = 1.0f-frac;
        // positive values tend to green, negative ones to red
        if (fc > 0) {
            green = 1.0f;
        } else {
            red = 1.0f;
        }
        return new Color(red, green, blue);
    }

    /**
     * Same shading as getColor(Double, Double), with the maximum fixed at construction.
     */
    public static class ColorRangeGetter{
        float MAXFC;
        public ColorRangeGetter(Double maxfc){
            MAXFC = maxfc.floatValue();
        }
        public Color getColor(Double fc){
            if(fc==null) return Color.GRAY;
            float fcfc = Math.min((float)Math.abs(fc), MAXFC);
            float frac = fcfc / MAXFC;
            float red = 1.0f-frac;
            float green = 1.0f-frac;
            float blue = 1.0f-frac;
            // positive values tend to green, negative ones to red
            if (fc > 0) {
                green = 1.0f;
            } else {
                red = 1.0f;
            }
            return new Color(red, green, blue);
        }

    }
    /**
     * Takes num colors in order from getColorIterator, starting with black.
     */
    public static Vector<Color> getColorVector(int num){
        Iterator<Color> colors = getColorIterator();
        return ObjectGetter.mapIndex(num, idx->colors.next());
    }
    public static Iterator<Color> getColorIterator(){
        return new IteratorUtils.EndlessIterator<Color>( ObjectGetter.toVector(new Color[]{
                Color.BLACK, Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.ORANGE, Color.PINK, Color.GRAY, Color.YELLOW
        }));
    }
    public static enum PREDEFINED_COLOR{
        WHITE("white",Color.WHITE),
        LIGHTGRAY("lightgray",Color.LIGHT_GRAY),
        GRAY("gray",Color.GRAY),
        DARKGRAY("darkgray",Color.DARK_GRAY),
        BLACK("black",Color.BLACK),
        RED("red",Color.RED),
        PINK("pink",Color.PINK),
        ORANGE("orange",Color.ORANGE),
        YELLOW("yellow",Color.YELLOW),
        GREEN("green",Color.GREEN),
        MAGENTA("magenta",Color.MAGENTA),
        CYAN("cyan",Color.CYAN),
        BLUE("blue",Color.BLUE);

        String name; Color c;
        PREDEFINED_COLOR(String name, Color c){
            this.name=name;
            this.c = c;
            // Registers the lowercase name so that get(code) can find this constant by it.
            EnumGetter.add(name,this);
        }
        /**
         * Returns null when EnumGetter holds nothing under code.
         */
        public static Color get(String code){
            PREDEFINED_COLOR pc = (PREDEFINED_COLOR)EnumGetter.get(code);
            if(pc==null) return null;
            return pc.c;
        }
        public Color getColor(){
            return c;
        }
        public String getName(){
            return name;
        }
        public static Vector<Color> getColors(){
            return ObjectGetter.map(values(), c->c.c);
        }

    }
    public static Color getColor(String code){
        return getColor(code,true);
    }
    /**
     * With exc false, every failure returns null instead of throwing. A code that is not a
     * predefined name is parsed as a decimal packed RGB value, so 16711680 (0xFF0000) gives red;
     * the alpha byte is ignored.
     */
    public static Color getColor(String code, boolean exc){
        if(code==null||code.length()==0){
            if(exc) throw new RuntimeException("cannot convert a color from empty string!");
            else return null;
        }
        Color pc = PREDEFINED_COLOR.get(code);
        if(pc!=null) return pc;
        try{
            return new Color(Integer.parseInt(code));
        }catch(NumberFormatException e){
            if(exc)throw new RuntimeException("cannot convert a color from  string: "+code+"!");
            else return null;
        }


    }

    /**
     * For a predefined color, returns the enum constant's name, such as RED, not its lowercase
     * lookup name; for any other color, returns Color.toString().
     */
    public static String getColorName(Color color){
        for(PREDEFINED_COLOR pcol : PREDEFINED_COLOR.values()){
            if(pcol.c.equals(color)) return pcol.name();
        }
        return color.toString();
    }

    // Function to generate a color palette with n colors based on sine waves
    public static Vector<Color> makeColorGradient(double frequency1, double frequency2, double frequency3,
                                                  double phase1, double phase2, double phase3, Integer center, Integer amplitude, Integer len) {
        // Initialize an empty vector to store the colors
        Vector<Color> colors = new Vector<>();
        // With the defaults, each channel is 128 plus or minus 127, which stays within 1..255.
        // Other center and amplitude values must keep the sum inside 0..255, or the Color
        // constructor throws.
        if(center==null)center = 128;
        if(amplitude==null)amplitude=127;
        if(len==null)len=50;

        // Loop to create 'len' number of colors
        for (int i = 0; i < len; i++) {
            // Calculate red, green, and blue values using sine functions
            // and scaling and offsetting them by amplitude and center
            int red = (int) (center + amplitude * Math.sin(frequency1 * i + phase1));
            int green = (int) (center + amplitude * Math.sin(frequency2 * i + phase2));
            int blue = (int) (center + amplitude * Math.sin(frequency3 * i + phase3));

            // Create a new Color object with the calculated RGB values
            Color color = new Color(red, green, blue);

            // Add the color to the list of colors
            colors.add(i, color);
        }

        // Return the list of generated colors
        return colors;
    }

    /**
     * A change of -0.5 halves each component, while 0.5 raises each by half and stops at 1. Alpha
     * is dropped, so the result is opaque.
     */
    public static Color changeLuminal(Color color, double change){
        // Extract the red, green, and blue components
        float[] colorComps = color.getRGBColorComponents(null);
        // Scale each component by (1 + change), clamped to [0, 1]
        float[] ncol = new float[3];
        for(int i=0;i<3;i++){
            float r = colorComps[i];
            ncol[i] = (float) Math.min(Math.max(0, r+r*change),1.0);
        }

        return new Color(ncol[0], ncol[1], ncol[2]);

    }



}
