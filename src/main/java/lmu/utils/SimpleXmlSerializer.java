/*
 * Writes Java values into a JDOM element as a type attribute plus either a value attribute or
 * child elements, and reads them back. Two static maps built from the TYPES samples resolve a type
 * by exact class when writing and by name when reading. serialize_object and deserialize_object
 * recurse through hash map entries. Arrays and vectors become space-separated escaped lists
 * through getAttribString, escape and unescape, and data tables are handed to DataTable's own XML
 * methods.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;

public class SimpleXmlSerializer extends XmlSerializer {


    public SimpleXmlSerializer() {
    }

    /**
     * Keyed by the exact class of each sample object. The three vector samples all share
     * Vector.class, so the last one put, STRINGVECTOR, is found for every Vector;
     * serialize_object then picks INTVECTOR or DOUBLEVECTOR by the elements.
     */
    static HashMap<Class, TYPES> c2t = new HashMap<>();
    /**
     * Resolves the type attribute's text back to a constant when reading.
     */
    static HashMap<String, TYPES> n2t = new HashMap<>();

    static {
        // Fills both maps from the constants' sample objects, so each supported class is the exact
        // class of its sample, such as int[] for INTARRAY.
        for (TYPES t : TYPES.values()) {
            c2t.put(t.o.getClass(), t);
            n2t.put(t.name, t);
        }
    }

    /**
     * Each constant pairs the name written to the type attribute with a sample object whose class
     * is its lookup key.
     */
    public enum TYPES {
        STRING("string", new String()),
        INT("int", new Integer(1)),
        BOOL("bool", new Boolean(true)),
        DOUBLE("double", new Double(2.3)),
        INTARRAY("intarray", new int[1]),
        INTVECTOR("intvector", new Vector<Integer>()),
        DOUBLEARRAY("doublearray", new double[1]),
        DOUBLEVECTOR("doublevector", new Vector<Double>()),
        STRINGARRAY("stringarray", new String[1]),
        STRINGVECTOR("stringvector", new Vector<String>()),
        HASHMAP("hashmap", new HashMap()),
        DATATABLE("datatable", new DataTable());

        Object o;
        String name = null;

        TYPES(String name, Object o) {
            this.name = name;
            this.o = o;
        }
    }

    /**
     * True only when the exact class of o is registered, so a subclass of HashMap or Vector is not
     * accepted.
     */
    public boolean check(Object o) {
        return (null != c2t.get(o.getClass()));
    }

    /**
     * Sets the type attribute on attrib, then adds either a value attribute or child elements; an
     * unregistered class throws.
     */
    public void serialize_object(Element attrib, Object o) {
        TYPES t = c2t.get(o.getClass());
        if (t == null) throw new RuntimeException("no converter defined for class: " + o.getClass().getCanonicalName());
        // A non-empty vector is narrowed to INTVECTOR when all entries are Integer, or to
        // DOUBLEVECTOR when all are Double. A mixed vector such as 1 and 2.0 stays STRINGVECTOR
        // and comes back as the strings "1" and "2.0". An empty vector is always written as
        // stringvector.
        if (t == TYPES.STRINGVECTOR && !((Vector<?>) o).isEmpty()) {
            if (((Vector<?>) o).stream().allMatch(x -> x instanceof Integer)) t = TYPES.INTVECTOR;
            else if (((Vector<?>) o).stream().allMatch(x -> x instanceof Double)) t = TYPES.DOUBLEVECTOR;
        }
        attrib.setAttribute("type", t.name);
        // check for the individual ones:
        switch (t) {
            // Each entry becomes an entrySet child holding key and value children, each serialized
            // recursively, so keys and values must themselves be supported types.
            case HASHMAP: {
                HashMap m = (HashMap) o;
                for (Iterator<Map.Entry> it = m.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = it.next();
                    Element entry = new Element("entrySet");
                    Element interkey = new Element("key");
                    Element interval = new Element("value");
                    serialize_object(interkey, e.getKey());
                    serialize_object(interval, e.getValue());
                    entry.addContent(interkey);
                    entry.addContent(interval);
                    attrib.addContent(entry);
                }
            }
            break;
            // DataTable writes itself into attrib; deserialize_object reads it back from a child
            // named datatable.
            case DATATABLE: {
                ((DataTable) o).writeXML(attrib);
            }
            break;
            default: {
                // Scalars, arrays and vectors each end up as a single value attribute.
                attrib.setAttribute("value", getAttribString(o, t));
                // we are done...
            }
        }

    }

    /**
     * Reads the type attribute, looks it up in n2t and rebuilds the value; an unknown name throws.
     */
    public Object deserialize_object(Element e) {
        String value = XMLUtils.getAttrib(e, "value", null, false);
        String type = XMLUtils.getAttrib(e, "type", null, true);
        String[] subv;
        Vector v;
        TYPES t = n2t.get(type);
        if (t == null) throw new RuntimeException("no converter defined for type: " + type);
        switch (t) {
            case HASHMAP: {
                HashMap m = new HashMap();
                List<Element> children = XMLUtils.getChildren(e);
                for (Element ee : children) {
                    // Every child is taken as an entry holding a key child and a value child, each
                    // read recursively.
                    Element ek = ee.getChild("key");
                    Element ev = ee.getChild("value");
                    m.put(deserialize_object(ek), deserialize_object(ev));
                }
                return m;
            }
            case DATATABLE: {
                e = e.getChild("datatable");
                return DataTable.readFromXML(e);
            }
            // Scalars parse the value attribute directly, so a malformed number throws
            // NumberFormatException.
            case INT:
                return Integer.parseInt(value);
            case BOOL:
                return Boolean.parseBoolean(value);
            case DOUBLE:
                return Double.parseDouble(value);
            case STRING:
                return value;
            default: {
                // for arrays and vectors; an empty value holds no element
                subv = value.isEmpty() ? new String[0] : value.split(" ");
                // For example, type intarray with value "1 2 3" gives an int array of 1, 2 and 3,
                // and stringvector with value "a\sb c" gives the strings "a b" and "c".
                switch (t) {

                    case INTARRAY:
                        int[] i = new int[subv.length];
                        for (int ii = 0; ii < subv.length; ii++) i[ii] = Integer.parseInt(subv[ii]);
                        return i;
                    case DOUBLEARRAY:
                        double[] d = new double[subv.length];
                        for (int ii = 0; ii < subv.length; ii++) d[ii] = Double.parseDouble(subv[ii]);
                        return d;
                    case STRINGARRAY:
                        // Unescapes in place in the split array, which is then returned.
                        for (int ii = 0; ii < subv.length; ii++) subv[ii] = unescape(subv[ii]);
                        return subv;
                    case INTVECTOR:
                        v = new Vector();
                        for (String s : subv) v.add(Integer.parseInt(s));
                        return v;
                    case DOUBLEVECTOR:
                        v = new Vector();
                        for (String s : subv) v.add(Double.parseDouble(s));
                        return v;
                    case STRINGVECTOR:
                        v = new Vector();
                        for (String s : subv) v.add(unescape(s));
                        return v;
                }
            }

        }
        return null;
    }

    /**
     * Joins elements with one space and no leading separator. For example, the int array 1,2,3
     * gives "1 2 3". In the elements of arrays and vectors a space is written as \s and a
     * backslash as \\.
     */
    public String getAttribString(Object o, TYPES t) {
        Object o2 = null;
        StringBuffer buf = new StringBuffer();
        switch (t) {
            case STRING:
            case INT:
            case BOOL:
            case DOUBLE:
                // Single values are written with toString and are not escaped, since each fills
                // the whole attribute.
                return "" + o;
            // Numbers need no escaping because their text has no spaces or backslashes.
            case INTARRAY: {
                int[] oi = (int[]) o;
                for (int ii : oi) {
                    if (buf.length() > 0) buf.append(' ');
                    buf.append("" + ii);
                }
                return buf.toString();
            }
            case DOUBLEARRAY: {
                double[] od = (double[]) o;
                for (double dd : od) {
                    if (buf.length() > 0) buf.append(' ');
                    buf.append("" + dd);
                }
                return buf.toString();
            }
            case STRINGARRAY: {
                String[] os = (String[]) o;
                for (String osi : os) {
                    if (buf.length() > 0) buf.append(' ');
                    buf.append(escape("" + osi));
                }
                return buf.toString();
            }
            // All vector kinds write each entry's toString text escaped, whatever the entries'
            // class.
            case INTVECTOR:
            case DOUBLEVECTOR:
            case STRINGVECTOR:
                Iterator it = ((Vector) o).iterator();
                while (it.hasNext()) {
                    o2 = it.next();
                    if (buf.length() > 0) buf.append(' ');
                    buf.append(escape("" + o2));
                }
                return buf.toString();
        }
        // HASHMAP and DATATABLE are not flattened here and give null.
        return null;
    }

    /**
     * Backslashes are doubled before spaces are replaced, so the backslash added for a space is
     * not doubled again: "a b\c" becomes "a\sb\\c".
     */
    static String escape(String s) {
        return s.replace("\\", "\\\\").replace(" ", "\\s");
    }

    /**
     * Matches a backslash together with the one character after it.
     */
    static final java.util.regex.Pattern ESCAPED = java.util.regex.Pattern.compile("\\\\(.)");

    static String unescape(String s) {
        // An escaped s becomes a space and any other escaped character stands for itself, so
        // "a\sb\\c" gives back "a b\c". quoteReplacement stops replaceAll from treating a
        // backslash or dollar in the result as special.
        return ESCAPED.matcher(s).replaceAll(m -> m.group(1).equals("s") ? " " : java.util.regex.Matcher.quoteReplacement(m.group(1)));
    }

    /**
     * Round-trips o through the inherited serialize and deserialize and prints the input, the XML
     * and the rebuilt value.
     */
    void writeAttrib(Object o) {
        Element e = new Element("attrib");
        serialize(e, o);
        System.out.println("input: " + o);
        System.out.println(XMLUtils.prettyXML(e));
        Object retobj = deserialize(e);
        System.out.println("output: " + retobj);
    }

    /**
     * Runs round trips for scalars, an int array, a string vector and array, a hash map and a data
     * table, printing the results.
     */
    public static void main(String[] args) {
        SimpleXmlSerializer sxs = new SimpleXmlSerializer();
        sxs.writeAttrib(Double.valueOf(2.33));
        sxs.writeAttrib(Integer.valueOf(23));
        sxs.writeAttrib("whatever");
        sxs.writeAttrib(new int[12]);
        String[] vs = {"dafs", "asfd"};
        Vector v = new Vector();
        v.add("hehe");
        v.add("hoho");
        sxs.writeAttrib(v);
        sxs.writeAttrib(vs);
        HashMap m = new HashMap();
        m.put(5, "fünf");
        m.put(7, "sieben");
        m.put(42, "zweiundvierzig");
        Element test = new Element("test");
        sxs.serialize(test, m);
        System.out.println(XMLUtils.prettyXML(test));
        m = (HashMap) sxs.deserialize_object(test);
        for(Object key:m.keySet()){
            System.out.println(key+"->"+m.get(key));
        }
        // test Datatable
        DataTable dt= DataTable.buildFromTuples(ObjectGetter.toVector(
                new Tuple[]{new Tuple(Integer.valueOf(5),"fünf"),
                new Tuple(Integer.valueOf(7),"sieben"),
                new Tuple(Integer.valueOf(42),"zweiundvierzig")}), "int", "strings");
        Element test2 = new Element("test2");
        sxs.serialize(test2, dt);
        System.out.println(XMLUtils.prettyXML(test2));
        dt = (DataTable) sxs.deserialize_object(test2);
    }
}
