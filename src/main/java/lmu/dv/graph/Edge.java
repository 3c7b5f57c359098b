package lmu.dv.graph;

import java.awt.Color;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * edge class for the network graph: parameterized over the type of custom edge attribute
 *
 * @param <E> generic parameterized type of user object which can be saved to xml via the factory pattern, so that the edge class and readers / writers know how to save and restore it
 */
public class Edge<A,E>
{
  Color color = Color.BLACK;
  Color arrowcolor = Color.BLACK;
  boolean inhibit = false;
  
  public Node<A> from;
  public Node<A> to;
  String label = null;
  public boolean bold = false;
  E userObject;
  String href = null;
  public Float width=null; 
  public boolean undirected = false;
  
  /**
   * Endpoints, their ids and undirected are not copied. userObject is shared, not duplicated.
   */
  public void copyAttribs( Edge e )
  {
    e.color = color;
    e.arrowcolor = arrowcolor;
    e.inhibit = inhibit;
    e.label = label;
    e.bold = bold;
    e.userObject = userObject;
    e.href = href;
    e.reverse_true = reverse_true;
    e.width = width;
  }
    
  public Float getWidth()
  {
    return width;
  }

  public void setWidth(float width)
  {
    this.width = width;
  }

  public String getHref()
  {
    return href;
  }

  public void setHref(String href)
  {
    this.href = href;
  }

  public void setLabel( String label )
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }

  public Color getColor()
  {
    return color;
  }

  public void setColor(Color color)
  {
    this.color = color;
  }
  
  public void setColor(String hex_rgb)
  {
    // Takes hex digits without '#', so "ff0000" gives red. Bad input throws NumberFormatException.
    this.color = Color.decode( "#" + hex_rgb );
  }

  public Color getArrowColor()
  {
    return arrowcolor;
  }

  public void setArrowColor(Color arrowcolor)
  {
    this.arrowcolor = arrowcolor;
  }   
    
  public void setArrowColor(String hex_rgb)
  {
    this.arrowcolor = Color.decode( "#" + hex_rgb );
  }
  
  public boolean isInhibit()
  {
    return inhibit;
  }
  
  public void setInhibit(boolean inhibit)
  {
    this.inhibit = inhibit;
  }
 
  /** 
   * node ids used when reading and writing the edge as xml
   */
  String from_id = null, to_id = null;
  
  public boolean reverse_true = false;
      
  public static interface EdgeFactory<E>
  {
    public E readEdge( Element e );
    public Element getEdgeElement( E user_object );
  }
  
  /**
   * create the edge using the userobject written into the <edge> element
   */  
  public Edge( Element e, HashMap<String, Node> node_map, EdgeFactory<E> factory )
  {
    // The user object is read before the endpoint lookup, so the factory runs even when the lookup
    // below then throws.
    if( factory != null ) this.userObject = factory.readEdge( e );
    // get attributes: look up the nodes by their ids in the node map, and construct this
    // guy
    this.from_id = XMLUtils.getAttrib( e, "from", null, true );
    this.to_id = XMLUtils.getAttrib( e, "to", null, true );
          
    
    // Every edge id must already be in node_map, so nodes have to be read before edges.
    if( null == (from = node_map.get( from_id ) ) ) throw new RuntimeException( "edge references undefined node: " + from_id );
    if( null == ( to = node_map.get( to_id ) ) ) throw new RuntimeException( "edge references undefined node: " + to_id );       

    this.color = XMLUtils.getColorAttrib( e, "color", Color.BLACK );
    this.arrowcolor = XMLUtils.getColorAttrib( e, "arrowcolor", Color.BLACK );
    // "dir" means directed. When it is absent the edge is undirected, matching the stream
    // constructor.
    undirected = !XMLUtils.getBooleanAttrib( e, "dir", false );
    reverse_true = XMLUtils.getBooleanAttrib( e, "rev", false );
    bold = XMLUtils.getBooleanAttrib( e, "bold", false );
    inhibit = XMLUtils.getBooleanAttrib( e, "inhibit", false );
    this.label = XMLUtils.getAttrib( e, "label", null, false );
    this.href = XMLUtils.getAttrib( e, "href", null, false );
    String width_val = XMLUtils.getAttrib( e, "width", null, false );
    // writeAttribs writes "null" for an unset width, so that text is read back as no width.
    if( width_val != null && !width_val.equals( "null" ) )
      width = (float) XMLUtils.getDoubleAttrib( e, "width", 1.0d );
  }
  
  /**
   * write out attributes used to recreate this edge: id's of nodes, directed versus undirected (dir), bold, inhibit
   */
  public void writeAttribs( Element e )
  {
    // Ids are taken from the current nodes, so changed end nodes are written.
    this.from_id = from.id; 
    this.to_id = to.id; 
    
    e.setAttribute( "from", from_id );
    e.setAttribute( "to", to_id );  
    e.setAttribute( "color", XMLUtils.toColorAttrib( this.color ) );
    e.setAttribute( "arrowcolor", XMLUtils.toColorAttrib( this.arrowcolor ) );
    
    
    // Stored inverted: dir=true means the edge is directed.
    e.setAttribute( "dir", "" + !undirected );
    e.setAttribute( "rev", "" + reverse_true );
    e.setAttribute( "bold", "" + bold );
    e.setAttribute( "inhibit", "" + inhibit );
    // Writes the text "null" when no width is set.
    e.setAttribute( "width", "" + width );
    if( href != null )
      e.setAttribute( "href", href );
    if( label != null )
      e.setAttribute( "label", label );
  }
  
  /**
   * read an edge from an xml stream that supplies information on node id's and edge attributes
   * @throws javax.xml.stream.XMLStreamException 
   */
  public Edge( XMLStreamReader p ) throws XMLStreamException
  {
    // This constructor fills only ids and attributes. from and to stay null until the edge is
    // linked to nodes, and toString needs them. label and href are not read here.
    from_id = p.getAttributeValue( null, "from" );    
    to_id = p.getAttributeValue( null, "to" );    
    {
      color = XMLUtils.getColorAttrib( p, "color", Color.BLACK );
      arrowcolor = XMLUtils.getColorAttrib( p, "arrowcolor", Color.BLACK );
    }
    
    String e_dir = p.getAttributeValue( null, "dir" );
    // An absent "dir" means undirected, the same as the element constructor.
    if( e_dir != null ) undirected = !Boolean.parseBoolean( e_dir );    
    else undirected = true;

    String rv = p.getAttributeValue( null, "rev" );
    if( rv != null )
      reverse_true = Boolean.parseBoolean( rv );
    
    String e_bold = p.getAttributeValue( null, "bold" );
    bold = e_bold != null && Boolean.parseBoolean( e_bold );
    
    String e_inhibit = p.getAttributeValue( null, "inhibit" );
    if( e_inhibit != null )
      inhibit = Boolean.parseBoolean( e_inhibit );
    
    String wd = p.getAttributeValue( null, "width" );
    if( wd != null && !wd.equals( "null" ) )
      width = Float.parseFloat( wd );
  }
    
  /**
   * create an edge with user object set
   */
  public Edge( Node<A> from, Node<A> to, E userObject )
  {
    this( from, to, userObject, false );
  }
  
  /**
   * create an edge that connects two nodes: user_data can contain a custom object used for any purpose
   * @param inhibit if true then the edge is marked as inhibitory
   */
  public Edge( Node<A> from, Node<A> to, E user_data, boolean inhibit )
  {
    this.from = from;
    this.to = to;
    this.userObject = user_data;    
    this.inhibit = inhibit;
  }
  
  /**
   * create an edge that is suitable for linking against a node: undefined without context of node_map
   */
  public Edge( String from_id, String to_id )
  {
    // from and to stay null. Only the ids identify the endpoints here.
    this.from_id = from_id;
    this.to_id = to_id;
  }
  
  @Override
  public String toString()
  {
    return( String.format( "%s => %s ", from.getLabel(), to.getLabel() ) );
  }
  
  public E getObject()
  {
    return( userObject );
  }
}
