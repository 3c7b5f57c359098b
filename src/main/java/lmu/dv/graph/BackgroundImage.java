package lmu.dv.graph;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * an annotation element for the graph plugin: display a background canvas image in the graph area
 */
public class BackgroundImage extends MetaNode
{        
  /**
   * stores the background image as a raw byte array
   */
  byte[] data;
  
  /**
   * stores the image data in Image (awt) format to make drawing it a little faster
   */
  Image img;

  /**
   * create an empty image node for storing canvas-level annotations
   */
  public BackgroundImage( NetworkImage layer )
  {
    super( layer );
  }
  
  public static byte[] toBytes( BufferedImage img )
  {
    // The bytes are the image encoded as PNG, so getData can be written out and decoded again.
    ByteArrayOutputStream res = new ByteArrayOutputStream();
    try
    {
      ImageIO.write( img, "png", res );
    }
    catch( IOException ex )
    {
      throw new BackgroundImage.ImageConversionException( "cannot encode background image", ex );
    }
    return (res.toByteArray());
  }
    
  @Override
  public byte[] getData()
  {
    return (data);
  }
    
  /**
   * Converts any awt image to PNG bytes. Images that are not BufferedImage are first redrawn into
   * a buffer.
   */
  public static byte[] toBytes( Image img )
  {
    byte pixels[];
    if( img instanceof BufferedImage ) pixels = toBytes( (BufferedImage)img);
    else 
    {
      BufferedImage buffered = new BufferedImage( img.getWidth( null ), img.getHeight( null ), BufferedImage.TYPE_4BYTE_ABGR );
      Graphics2D graphics = buffered.createGraphics();
      graphics.drawImage( img, 0,0, null );
      graphics.dispose();
      pixels = toBytes( buffered );
    }
    return( pixels );
  }
  
  /**
   * Unchecked, so the constructors can decode image data without declaring IOException.
   */
  public static class ImageConversionException extends RuntimeException
  {
    public ImageConversionException( String msg, IOException ex )
    {
      super( msg, ex );
    }
  }
  
  /**
   * convenience method to decode encoded image data into an awt image
   */
  public static Image toImage( byte[] data )
  {
    Image img;
    try
    {
      // ImageIO.read returns null when no reader accepts the bytes: that is a conversion error too.
      img = ImageIO.read( new ByteArrayInputStream( data ) );
      if( img == null ) throw new IOException( "no image reader accepts the data" );
    }
    catch( IOException ex )
    {
      throw new BackgroundImage.ImageConversionException(
              String.format( "i/o error: %s while reading background image from %d bytes", ex.getMessage(), data == null ? -1 : data.length ), ex);
    }
    return( img );
  }
  
  /**
   * initialize background image from an existing awt image structure or from image data
   */
  private BackgroundImage( NetworkImage layer, Image img, byte[] data, int x, int y)
  {
    super( layer );
    // The image is resolved before the bytes, because the bytes may be derived from it. If both
    // img and data are null, construction fails here.
    this.img = img != null ? img : toImage( data );
    this.data = data != null ? data : toBytes( this.img );    
    this.x = x;
    this.y = y;
    // The default size is the image's natural pixel size.
    width = this.img.getWidth( null );
    height = this.img.getHeight( null );
    resetAspect();
  }
  
  public BackgroundImage( NetworkImage layer, Image img )
  {
    this( layer, img, 0, 0 );
  }
  
  /**
   * create an image node by rendering the awt image into the graph positioned using the top left corner (x,y)
   */
  public BackgroundImage( NetworkImage layer, Image img, int x, int y)
  {
    this( layer, img, null, x, y);
  }
    
  /**
   * create an image node from image data that can be rendered into the graph at a particular (x,y) location
   * @param data encoded image data
   * @param x pixel coord of left edge to start rendering
   * @param y pixel coord of top edge to start rendering 
   */
  public BackgroundImage( NetworkImage layer, byte[] data, int x, int y)
  {
    this( layer, null, data, x, y );
  }
      
  /**
   * create an image node by converting the image data and placing it at 0,0 in the image layer
   * @param data encoded image data that will be converted internally to an Image
   */
  public BackgroundImage( NetworkImage layer, byte[] data )
  {
    this( layer, data, 0, 0);
  }    
  
  public BackgroundImage( NetworkImage layer, byte[] data, int x, int y, int w, int h )
  {
    // The delegate has already set the natural size and run resetAspect, so the aspect reflects
    // the natural size, not w and h.
    this(layer, null, data, x, y);
    width = w;
    height = h;
  }

  /**
   * draw the image onto the specified graphics object at the position and scaling specified in the model	
   */
    @Override
    public void draw( Graphics2D g )
    {
        {
            // This hint stays set on g after drawing, so later drawing on the same g also uses it.
            g.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        }
        // The image is scaled to width x height, which may differ from its natural size.
        g.drawImage(img, x, y, width, height, null);
    }    
}
