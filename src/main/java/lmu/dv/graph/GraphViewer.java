/*
 * Wraps a JUNG layout and its image server so callers can find the node or edge under a point and
 * render the current view into an image. setGraph must be called first, because it supplies the
 * layout, the visualizer and the pick support that getElement and render read. An optional
 * PreRenderer draws under the graph during render only.
 */
package lmu.dv.graph;

import edu.uci.ics.jung.algorithms.layout.AbstractLayout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationImageServer;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.picking.ShapePickSupport;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import lmu.utils.LogConfig;
import lmu.utils.NumUtils;

/**
 * class that stores a particular structured graph layout for the purpose of
 * interacting with it and rendering it to an image
 */
public class GraphViewer<V,E>
{
  Graph<Node,Edge> graph;
  AbstractLayout<Node,Edge> layout;
  VisualizationImageServer<Node,Edge> visualizer;
  ShapePickSupport<Node,Edge> access;
  
  PreRenderer pre = null;
  
  public void setPrerenderer( PreRenderer pre )
  {
    this.pre = pre;
  }
  
  /**
   * Callback drawn before the graph in render; it receives the visualizer's Graphics2D without the
   * view transform.
   */
  public static interface PreRenderer
  {
    public void prerender( Graphics2D g );
  }
  
  /**
   * How far to the right of the point, in pixels, edges are probed; the no-argument constructor
   * uses 8.
   */
  int edge_click_width = 8;
  
  public Graph<Node,Edge> getGraph()
  {
    return( graph );
  }
  
  public AbstractLayout<Node,Edge> getLayout()
  {
    return( layout );
  }
  
  public VisualizationImageServer<Node,Edge> getVisualizer()
  {
    return( visualizer );
  }

  public GraphViewer()
  {
    this( 8 );
  }
  
  /**
   * create new graph viewer object
   * @param edge_click_width distance in pixels off of an edge to consider it a hit for pick operations
   */
  public GraphViewer( int edge_click_width )
  {
    this.edge_click_width = edge_click_width;
  }
  
  public Object getElement( int x, int y )
  {      
    System.out.printf( "access: %s layout: %s\n", access, layout );

    // access is set only in setGraph, so calling this earlier throws NullPointerException. A node
    // wins over an edge at the same point.
    Node n = access.getVertex( layout, x, y );
    if( n != null )
    {
      return( n );
    }
    else
    {    
      // Probes to the right only, at the same y, every 2 pixels: a width of 8 tries x, x+2, x+4
      // and x+6, and a width of 0 or less skips edges and returns null.
      for( int i=0; i < edge_click_width; i+=2 )    
      {
          Edge e = access.getEdge( layout, x + i, y );
          if( e != null ) 
          {
            return( e );
          }
      }
      return( null );
    }
  }

    public void setGraph(AbstractLayout<Node,Edge> layout, VisualizationImageServer<Node,Edge> visualizer) 
    {
        this.visualizer = visualizer;
        this.layout = layout;
        graph = layout.getGraph();
        
        // The cast requires the visualizer's pick support to be a ShapePickSupport; pick size 7
        // sets the hit footprint it uses.
        access = (ShapePickSupport) visualizer.getPickSupport();        
        access.setPickSize(7);
    }
    
    public BufferedImage render()
    {
      if( getVisualizer() == null ) return( null );
      try
      {
        // largest node coordinates, at least 200
        int w = NumUtils.max( graph.getVertices(), (n) -> n.x, 200 ),
            h = NumUtils.max( graph.getVertices(), (n) -> n.y, 200 );
        // The image takes the visualizer's size and is centered on its midpoint; w and h are only
        // logged.
        Dimension d = getVisualizer().getSize();
        LogConfig.getLogger().info( "%d x %d VS %d x %d\n", d.width, d.height, w, h );
        Point2D panel_center = new Point2D.Double(d.width/2, d.height/2);
        // TYPE_3BYTE_BGR has no alpha channel, so the returned image is opaque.
        BufferedImage bufImage = new BufferedImage(d.width, d.height, BufferedImage.TYPE_3BYTE_BGR );
        Graphics2D g2d = bufImage.createGraphics();
        VisualizationServer.Paintable prepaint = null;
        // The paintable is added just for this getImage call and removed right after, so later
        // paints of the visualizer leave the prerenderer out; useTransform false keeps it in
        // screen coordinates.
        if( pre != null )
        {                 
          // add Paintable object to the visualizer for this image: paint the contents of the prerenderer using the graphics held by the visualizer
          getVisualizer().addPreRenderPaintable( prepaint = new VisualizationServer.Paintable(){

            @Override
            public void paint(Graphics g)
            {
              pre.prerender( (Graphics2D)g );
            }

            @Override
            public boolean useTransform()
            {
              return false;
            }
          });
        }
        Image image = getVisualizer().getImage(panel_center, d);
        if( prepaint != null ) getVisualizer().removePreRenderPaintable( prepaint );
        g2d.drawImage( image, 0, 0, null );
        g2d.dispose();
        image.flush();
        bufImage.flush();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write( bufImage, "gif", baos );
        LogConfig.getLogger().info( "rendered" );
        return( bufImage );
      } catch( IOException ex )
      {
        throw new RuntimeException( ex );
      }
    }    
}
