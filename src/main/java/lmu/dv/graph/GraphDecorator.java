package lmu.dv.graph;

/**
 * interface that can be added to the graph building class so that a decorator is called to
 * provide some user specific setup of the internal node object if needed
 */
public interface GraphDecorator<V,E>
{
/**
 * decorates a newly created node with custom properties 
 * @param n node that user object wants to decorate with properties
 * @param user_object_property object that supplies the decoration information via its custom parameter values
 */
  public void decorateNode( Node n, V user_object_property );
    
  /**
   * decorates a newly created edge with custom properties
   * @param e already created edge that can be decorated by the implementing class
   * @param user_object_property object that supplies the decoration information via its custom parameter values
   */
  public void decorateEdge( Edge e, E user_object_property );  
}
