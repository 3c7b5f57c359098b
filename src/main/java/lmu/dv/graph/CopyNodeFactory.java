package lmu.dv.graph;

import org.jdom.Element;

/**
 * Keeps a copy of the whole node element as the user object, so that attributes and children
 * this program does not know survive reading and writing.
 */
public class CopyNodeFactory implements Node.NodeFactory<Element> {

	@Override
	public Element readNode(Element e) {
		return (Element) e.clone();
	}

	@Override
	public Element getNodeElement(Element user) {
		return user == null ? new Element("node") : (Element) user.clone();
	}
}
