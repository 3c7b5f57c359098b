package lmu.utils;

import org.jdom.Element;

/**
 * Writes objects into XML elements and reads them back.
 */
public abstract class XmlSerializer {

	public abstract boolean check(Object o);

	public abstract void serialize_object(Element e, Object o);

	public abstract Object deserialize_object(Element e);

	/**
	 * Writes o onto e itself; throws when this serializer cannot handle o.
	 */
	public void serialize(Element e, Object o) {
		if (!check(o)) {
			throw new FRuntimeException("cannot serialize %s", o == null ? null : o.getClass().getName());
		}
		serialize_object(e, o);
	}

	public Object deserialize(Element e) {
		return deserialize_object(e);
	}
}
