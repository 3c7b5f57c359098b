/*
 * An integer interval with a half-open upper bound and a payload object. overlap, intersection,
 * translation and cut build new regions that carry this region's object, while the setters change
 * this one in place. It writes itself as an empty XML element with x1 and x2 attributes through
 * StAX or JDOM, under ELEM_NAME or a caller's name. Order, equality and hash use the bounds only.
 */
package lmu.utils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

/**
 * The region [x1, x2) with an optional object, ordered by x1, then x2.
 */
public class Region1D<A> implements Comparable {
	public static final String ELEM_NAME = "r1d";

	protected int x1;
	protected int x2;
	protected A obj;

	public Region1D(int x1, int x2, A obj) {
		this.x1 = x1;
		this.x2 = x2;
		this.obj = obj;
	}

	public Region1D(int x1, int x2) {
		this(x1, x2, null);
	}

	public Region1D(Region1D<A> r) {
		this(r.x1, r.x2, r.obj);
	}

	/**
	 * Only the bounds are read, and the object starts null; the XML writers never store it either.
	 */
	public Region1D(Element r1d) {
		this(XMLUtils.getIntAttrib(r1d, "x1"), XMLUtils.getIntAttrib(r1d, "x2"));
	}

	/**
	 * Reads x1 and x2 of the element the reader stands on.
	 */
	public Region1D(XMLStreamReader reader) throws XMLStreamException {
		this(XMLUtils.getIntAttrib(reader, "x1", null), XMLUtils.getIntAttrib(reader, "x2", null));
	}

	public int getX1() {
		return x1;
	}

	public int getX2() {
		return x2;
	}

	public void setX1(int x1) {
		this.x1 = x1;
	}

	public void setX2(int x2) {
		this.x2 = x2;
	}

	public int getLength() {
		return x2 - x1;
	}

	public A getObject() {
		return obj;
	}

	public void setObject(A obj) {
		this.obj = obj;
	}

	public boolean contains(int pos) {
		return x1 <= pos && pos < x2;
	}

	public boolean contains(Region1D r) {
		return x1 <= r.getX1() && r.getX2() <= x2;
	}

	/**
	 * The length of the common part, 0 when there is none.
	 */
	public int getOverlap(Region1D r) {
		// For example, [2,5) and [4,9) give min(5,9) - max(2,4) = 1; separate regions give a
		// negative difference, which is clipped to 0.
		return Math.max(0, Math.min(x2, r.getX2()) - Math.max(x1, r.getX1()));
	}

	public Region1D<A> getIntersectedRegion(Region1D r) {
		// Unlike cut, there is no emptiness test: [2,3) with [5,7) gives [5,3), of length -2.
		return new Region1D<A>(Math.max(x1, r.getX1()), Math.min(x2, r.getX2()), obj);
	}

	public Pair<Integer, Integer> toPair() {
		return Pair.create(x1, x2);
	}

	public Region1D<A> translate(int v) {
		return new Region1D<A>(x1 + v, x2 + v, obj);
	}

	/**
	 * The part within [s, e), or null when nothing is left.
	 */
	public Region1D<A> cut(int s, int e) {
		int c1 = Math.max(s, x1), c2 = Math.min(e, x2);
		// Touching bounds, such as [2,5) cut to [5,8), give c1 equal to c2 and so null.
		return c1 < c2 ? new Region1D<A>(c1, c2, obj) : null;
	}

	public void writeXML(XMLStreamWriter writer) throws XMLStreamException {
		writeXML(writer, ELEM_NAME);
	}

	public void writeXML(XMLStreamWriter writer, String elem_name) throws XMLStreamException {
		writer.writeEmptyElement(elem_name);
		writer.writeAttribute("x1", "" + x1);
		writer.writeAttribute("x2", "" + x2);
	}

	public Element getXML() {
		return getXML(ELEM_NAME);
	}

	public Element getXML(String elem_name) {
		return new Element(elem_name).setAttribute("x1", "" + x1).setAttribute("x2", "" + x2);
	}

	@Override
	public int compareTo(Object o) {
		Region1D r = (Region1D) o;
		return x1 != r.x1 ? Integer.compare(x1, r.x1) : Integer.compare(x2, r.x2);
	}

	@Override
	public boolean equals(Object o) {
		// Regions with the same bounds but different objects are equal.
		return o instanceof Region1D && compareTo(o) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * x1 + x2;
	}

	@Override
	public String toString() {
		return "[" + x1 + "," + x2 + ")";
	}
}
