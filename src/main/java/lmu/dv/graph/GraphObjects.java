package lmu.dv.graph;

/**
 * set of object types that can be displayed in a graph, and
 * a mapping from strings in xml to object enums for xml processing
 */
public enum GraphObjects
{
  NODE( "node" ), EDGE( "edge" ), BGIMAGE( "bgimage" ), CANVAS( "canvas" ), LAYER( "layer" ), GROUP( "group" ), SUBGRAPH( "subgraph" );
  private String name;
  GraphObjects( String name )
  {
    this.name = name;
  }
  
  /** 
   * @return an integer index number for the object form, -1 if unknown
   */
  public int getType()
  {
    // Indices follow declaration order, NODE 0 through SUBGRAPH 6. Default is reached only by
    // constants added without a case.
    switch( this )
    {
      case NODE: return 0; 
      case EDGE: return 1; 
      case BGIMAGE: return( 2 );
      case CANVAS: return 3;
      case LAYER: return 4;
      case GROUP: return 5;
      case SUBGRAPH: return 6;
      default: 
        return( -1 );
    }
  }
  
  /**
   * @return xml tag name of this object form
   */
  public String getTypeName()
  {
    return( name );
  }

  /**
   * finds an object form: used by reader to identify node / edge type from xml stream
   * @param ntype xml element name e.g. <node> as extracted from a reader
   * @return object form enum from tag name, null if unrecognized
   */
  public static GraphObjects get(String ntype)
  {
    // This is an exact, case-sensitive tag match. A null or unknown name returns null.
    for( GraphObjects gobj : GraphObjects.values() )
      if( gobj.name.equals(ntype)) 
        return gobj;
    return( null );
  }
}
