/*
 * Static jdom helpers: typed attribute getters that go through getAttrib, so an absent value falls
 * back to a default or, when required, throws FRuntimeException; parsers trim the text first.
 * Besides them come child lists copied into Vectors, reading and pretty-printed writing of files,
 * URL-encoded attribute values and paths resolved against the folder of the element's document. A
 * document read from a file carries the file's location as its base URI, which readPath uses for
 * relative paths.
 */
package lmu.utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.stream.XMLStreamReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Typed attributes of jdom elements, reading and writing XML files.
 */
public class XMLUtils {

	/**
	 * The attribute's value, or def when it is absent; a required absent attribute throws.
	 */
	public static String getAttrib(Element e, String name, String def, boolean required) {
		String v = e.getAttributeValue(name);
		if (v == null && required) {
			throw new FRuntimeException("attribute %s missing in element <%s>", name, e.getName());
		}
		return v == null ? def : v;
	}

	public static String getFromMultipleAttrib(Element e, String def, boolean required, String... names) {
		for (String name : names) {
			if (e.getAttributeValue(name) != null) {
				return e.getAttributeValue(name);
			}
		}
		if (required) {
			throw new FRuntimeException("none of the attributes %s in element <%s>", Arrays.toString(names), e.getName());
		}
		return def;
	}

	public static int getIntAttrib(Element e, String name) {
		// Required: an absent attribute throws from getAttrib, and text that is no int after
		// trimming throws NumberFormatException.
		return Integer.parseInt(getAttrib(e, name, null, true).trim());
	}

	public static Integer getIntAttrib(Element e, String name, Integer def) {
		String v = getAttrib(e, name, null, false);
		// Only absence gives def; an empty or non-numeric value throws NumberFormatException.
		return v == null ? def : Integer.valueOf(v.trim());
	}

	public static Integer getIntAttrib(XMLStreamReader r, String name, Integer def) {
		// With the null namespace the attribute is looked up by its local name only.
		String v = r.getAttributeValue(null, name);
		return v == null ? def : Integer.valueOf(v.trim());
	}

	public static boolean getBooleanAttrib(Element e, String name, boolean def) {
		String v = getAttrib(e, name, null, false);
		// Boolean.parseBoolean never throws: any text but "true", in any case, gives false, e.g.
		// "yes" gives false.
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public static double getDoubleAttrib(Element e, String name, double def) {
		String v = getAttrib(e, name, null, false);
		// Double.parseDouble also takes forms such as "1e3" and "NaN"; other text throws
		// NumberFormatException.
		return v == null ? def : Double.parseDouble(v.trim());
	}

	/**
	 * The attribute split on the literal sep; "" gives an empty vector, an absent one def.
	 */
	public static Vector<String> getVectorAttrib(Element e, String name, Vector<String> def, boolean required, String sep) {
		String v = getAttrib(e, name, null, required);
		// The limit -1 keeps empty trailing fields and Pattern.quote makes sep literal: "a,,b,"
		// split on "," gives [a, "", b, ""].
		return v == null ? def : ObjectGetter.toVector(v.isEmpty() ? new String[0] : v.split(java.util.regex.Pattern.quote(sep), -1));
	}

	/**
	 * The attribute split by the regular expression; an absent one gives def.
	 */
	public static Vector<String> getAttribVector(Element e, String name, String regex, Vector<String> def) {
		String v = getAttrib(e, name, null, false);
		// Unlike getVectorAttrib, split without a limit drops trailing empty fields, and an empty
		// value gives one empty element.
		return v == null ? def : ObjectGetter.toVector(v.split(regex));
	}

	/**
	 * Colours are written as hex RRGGBB.
	 */
	public static String toColorAttrib(Color c) {
		// The mask drops the alpha byte, leaving six hex digits; e.g. opaque red gives "FF0000".
		return String.format("%06X", c.getRGB() & 0xFFFFFF);
	}

	public static Color getColorAttrib(Element e, String name, Color def) {
		return ImageUtils.getColor(e.getAttributeValue(name), def);
	}

	public static Color getColorAttrib(XMLStreamReader r, String name, Color def) {
		return ImageUtils.getColor(r.getAttributeValue(null, name), def);
	}

	public static Vector<Element> getChildren(Element e, String name) {
		Vector<Element> res = new Vector<Element>();
		for (Object o : e.getChildren(name)) {
			// The list comes untyped, so each child is cast to Element.
			res.add((Element) o);
		}
		return res;
	}

	public static Vector<Element> getChildren(Element e) {
		Vector<Element> res = new Vector<Element>();
		for (Object o : e.getChildren()) {
			res.add((Element) o);
		}
		return res;
	}

	/**
	 * The root of the file's document; its base is the file's folder, against which readPath
	 * resolves relative paths.
	 */
	public static Element getRootElement(File f) {
		try {
			return new SAXBuilder().build(f.getAbsoluteFile()).getRootElement();
		} catch (JDOMException | IOException e) {
			// Parse and read failures both become an unchecked FRuntimeException naming the file.
			throw new FRuntimeException("cannot read XML from %s: %s", e, f, e.getMessage());
		}
	}

	public static Element getRootElement(Reader r, String systemId) throws IOException, JDOMException {
		return new SAXBuilder().build(r, systemId).getRootElement();
	}

	public static Element getResolvedRootElement(File f) {
		return getRootElement(f);
	}

	public static void writeXML(Element e, File f) {
		try (OutputStream os = Files.newOutputStream(f.toPath())) {
			Document d = e.getDocument();
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			// Writing the whole document adds the XML declaration; an element that is not its
			// document's root is written alone, without one.
			if (d != null && d.getRootElement() == e) {
				out.output(d, os);
			} else {
				out.output(e, os);
			}
		} catch (IOException ex) {
			throw new FRuntimeException("cannot write XML to %s: %s", ex, f, ex.getMessage());
		}
	}

	public static String prettyXML(Element e) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(e);
	}

	/**
	 * Stores the value URL-encoded, so that any text survives; null removes the attribute.
	 */
	public static void encodeAttrib(Element e, String name, String value) {
		// Removing the attribute keeps decodeAttrib giving null for a null value, so a null
		// survives a write and a read.
		if (value == null) {
			e.removeAttribute(name);
			return;
		}
		try {
			// Form encoding: a space becomes "+" and "&" becomes "%26", e.g. "a b&c" is stored as
			// "a+b%26c".
			e.setAttribute(name, URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new FRuntimeException(ex.getMessage(), ex);
		}
	}

	public static String decodeAttrib(Element e, String name) {
		String v = e.getAttributeValue(name);
		try {
			// Decoding turns "+" back into a space; a value with a stray "%" not written by
			// encodeAttrib makes URLDecoder throw IllegalArgumentException.
			return v == null ? null : URLDecoder.decode(v, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new FRuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * The file named by the attribute "path"; a relative path is taken from the folder of the
	 * element's document.
	 */
	public static File readPath(Element e) {
		File f = new File(getAttrib(e, "path", null, true));
		Document d = e.getDocument();
		// An absolute path, or an element without a document or base URI, gives the path as it
		// stands, relative then to the working directory.
		if (f.isAbsolute() || d == null || d.getBaseURI() == null) {
			return f;
		}
		// File(URI) takes only a file: URI; e.g. base file:/d/a.xml and path b/c.txt give
		// /d/b/c.txt.
		return new File(new File(URI.create(d.getBaseURI())).getParentFile(), f.getPath());
	}

	public static File readOptionalPath(Element e, File def) {
		// Only the presence of the attribute is checked; a present one resolves as in readPath.
		return e.getAttributeValue("path") == null ? def : readPath(e);
	}
}
