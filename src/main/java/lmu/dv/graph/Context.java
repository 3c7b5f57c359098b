/*
 * Holds named lists of strings as a canvas add-on and turns them into and out of a single
 * graphcontext xml element. Each key becomes one attribute whose values are joined with '|' on
 * write and split on '|' on read, so a value containing '|' comes back as several values. The map
 * keeps insertion order, which is the attribute order toXML writes.
 */
package lmu.dv.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmu.dv.graph.menu.GraphMenu;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * keeps context information as named lists of values that can be saved to and restored from xml
 */
public class Context<V,E> implements D3GraphCanvas.Addon
{
  /**
   * Key under which the canvas registers this add-on, and the child element name readXML looks
   * for.
   */
  final String id = "graphcontext";
  LinkedHashMap<String,Vector<String>> contentMap;
  Logger log = LogConfig.getLogger();
  
  D3GraphCanvas canvas;
  
  public Context( D3GraphCanvas canvas )
  {
    this.canvas = canvas;
    this.canvas.addAddon( id, this );
    contentMap = new LinkedHashMap<>();
  }
  
  /**
   * Builds a context straight from one xml element; nothing is registered and canvas stays null.
   */
  public Context( Element addon_xml )
  {
    contentMap = new LinkedHashMap<>();
    getContent( addon_xml );
  }

  public void addToMenu(GraphMenu menu)
  {
  }
  
  public void updateMenu(GraphMenu menu)
  {
    
  }
  
  public void reset()
  {
    log.debug( "context reset" );
    contentMap = new LinkedHashMap<>();
  }
  
  @Override
  public void readXML( org.jdom.Element addon_xml )
  {
    // Every matching child is read into the same map, so a key in a later element replaces the
    // earlier list.
    Vector<Element> allAddons = XMLUtils.getChildren( addon_xml, id );
    for( Element addon : allAddons )
    {
      getContent( addon );
      log.debug( id + ": " + contentMap.size() + " attributes" );
    }
  }

  @Override
  public String getId()
  {
    return( id );
  }

  @Override
  public Vector<Element> toXML()
  {
    Vector<Element> result = new Vector<>();
    // An empty map gives an empty list, so no element is written.
    if( contentMap.size() > 0 )
    {
      Element e = new Element( "graphcontext" );  // one attribute per key, values joined with '|'
      for( String key : contentMap.keySet() )
      {
        e.setAttribute( key, getValues( key, "|" ) );        
      }
      result.add( e );
    }
    return( result );
  }

  private void getContent(Element ctx_attr)
  {
    for( Attribute a : (List<Attribute>) ctx_attr.getAttributes() )
    {
      Vector<String> svalues = XMLUtils.getAttribVector( ctx_attr, a.getName(), "\\|", null );
      contentMap.put( a.getName(), svalues );
    }    
    
    for( String key : contentMap.keySet() )
    {
      StringBuffer sbuf = new StringBuffer();
      for( String val :  contentMap.get( key ) )
        sbuf.append( "[" + val + "] " );
    }
  }
  
  /**
   * Splits the '|'-joined string into the new list, and since String.split drops trailing empty
   * parts, "a|b|" gives [a, b]. When the key changes the old entry is removed first, so a rename
   * moves the entry to the end of the order and an empty key only deletes. Re-putting an unchanged
   * key keeps its place.
   */
  public void alterInfo( String oldKey, String key, String estr_sep )
  {
      Vector<String> sinfo = new Vector<>();
      for (String s :  estr_sep.split("\\|") )
      {
        sinfo.add( s );
      }
      if( oldKey != null && !oldKey.equals( key ) ) contentMap.remove( oldKey );
      if( !key.isEmpty() ) contentMap.put( key, sinfo );
  }
  
  public String getValues( String key, String sep )
  {
    StringBuffer sbuf = new StringBuffer();
    Vector<String> vec = contentMap.get( key );
    for( String s : vec ) sbuf.append( s + sep );
    // This removes exactly one trailing character, so sep must be one character long: [a,b] with
    // "|" gives "a|b|" and then "a|b". An empty list gives "", and an unknown key throws
    // NullPointerException.
    if( sbuf.length() > 0 ) sbuf.deleteCharAt( sbuf.length() - 1 );
    return( sbuf.toString() );
  }

  /**
   * Returns a copy, so edits to it leave the stored list as it is; an unknown key throws
   * NullPointerException.
   */
  public Vector<String> getValues( String key )
  {
    Vector<String> result = new Vector<>();
    Vector<String> vec = contentMap.get( key );
    for( String s : vec ) result.add( s );
    return( result );    
  }
  
  public Vector<Integer> getIntValues( String key )
  {
    Vector<Integer> result = new Vector<>();
    Vector<String> vec = contentMap.get( key );
    // Every value must parse as an int, or NumberFormatException escapes.
    for( String s : vec ) result.add( Integer.parseInt( s ) );
    return( result );    
  }
  
  public void removeInfo( String key )
  {
    contentMap.remove( key );
  }

  /**
   * The key set is a live view, so removing from it removes entries from the context.
   */
  public Set<String> getHeaders()
  {
    return( contentMap.keySet() );
  }

  public LinkedHashMap<String, Vector<String>> getAttributes()
  {
    return( contentMap );
  }
}
