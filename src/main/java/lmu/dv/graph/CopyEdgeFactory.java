package lmu.dv.graph;

import org.jdom.Element;

/**
 * Keeps a copy of the whole edge element as the user object, so that attributes and children
 * this program does not know survive reading and writing.
 */
public class CopyEdgeFactory implements Edge.EdgeFactory<Element> {

	@Override
	public Element readEdge(Element e) {
		return (Element) e.clone();
	}

	@Override
	public Element getEdgeElement(Element user) {
		return user == null ? new Element("edge") : (Element) user.clone();
	}
}
