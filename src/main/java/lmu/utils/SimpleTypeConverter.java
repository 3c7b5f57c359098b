/*
 * Converts between text, XML elements and JDBC values for a fixed set of simple types. The
 * SIMPLETYPE enum ties each type name to a Java class, an SQL binder and two ready-made text
 * converters: one returns null on unreadable text and the other throws. The static lookups find a
 * constant by name, class or sample value and hand out the matching converter. convert does the
 * parsing, with fallbacks for NaN, infinity and decimal commas. parseVector and
 * createVectorElement use these lookups to read and write nested Vectors as XML, and the remaining
 * static helpers coerce loose values to Double or Integer.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Each instance parses text into the one SIMPLETYPE it holds; throw_exc decides whether text it
 * cannot read throws or yields null.
 */
public class SimpleTypeConverter implements StringConverter {
    /**
     * Returns null unless the element's type attribute equals VECTOR_TYPE; the loop relies on that
     * null to tell a value child from a nested vector.
     */
    public static Vector parseVector(Element element) {
        String t = XMLUtils.getAttrib(element, "type", null, true);
        if (t != null && t.equals(VECTOR_TYPE)) {
            // each "elem" child is either a nested vector or a typed value
            Vector v = new Vector();
            List<Element> elems = XMLUtils.getChildren(element, "elem");
            for (Element sube : elems) {
                String subt = XMLUtils.getAttrib(sube, "type", null, true);
                Vector subv = parseVector(sube);
                if (subv != null) v.add(subv);
                else {
                    // Uses the throwing converter, so an unknown type name or unreadable value
                    // text stops the whole parse with an exception.
                    StringConverter sc = SimpleTypeConverter.getConverter(subt, true);
                    v.add(sc.convert(XMLUtils.getAttrib(sube, "value", null, true)));
                }
            }
            return v;
        }
        return null;
    }

    /**
     * Inverse of parseVector: a Vector becomes an element typed vector with one elem child per
     * entry, and nested vectors recurse. For example, a Vector holding 1 and "a" gives two elem
     * children, typed int and string, with values 1 and a. Anything that is not a Vector returns
     * null.
     */
    public static Element createVectorElement(String elemname, Object o) {
        if (!(o instanceof Vector)) return null;
        Vector v = (Vector) o;
        Element e = new Element(elemname);
        e.setAttribute("type", VECTOR_TYPE);
        for (Object vo : v) {
            Element subV = createVectorElement("elem", vo);
            if (subV != null) e.addContent(subV);
            else {
                // Looks up the entry's type without throwing, so the failure can be reported with
                // the entry's class.
                SimpleTypeConverter.SIMPLETYPE st = SimpleTypeConverter.get(vo, false);
                if (st == null)
                    throw new RuntimeException("no converter found to " +
                            vo.getClass().getCanonicalName() +
                            " for value:" + o +
                            " while elems of vector");
                Element subE = new Element("elem");
                subE.setAttribute("type", st.getName());
                // Writes the entry's toString text, which parseVector later reads back through the
                // converter named in the type attribute.
                subE.setAttribute("value", "" + vo);
                e.addContent(subE);
            }
        }
        return e;
    }

    /**
     * Binds and reads Integer values, mapping null to SQL NULL in both directions.
     */
    static class IntSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            if (o == null) ps.setNull(i, Types.INTEGER);
            else ps.setInt(i, (Integer) o);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            // getInt gives 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing
            // value.
            Integer v = rs.getInt(i);
            if (rs.wasNull()) return null;
            return v;
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            Integer v = rs.getInt(field);
            if (rs.wasNull()) return null;
            return v;
        }

        @Override
        public String getSQLType() {
            return "int";
        }
    }

    static class DoubleSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            // Null and NaN are both written as SQL NULL, and get turns NULL into null, so a NaN
            // written here comes back as null.
            Double v = (Double) o;
            if (v != null) {
                if (!Double.isNaN(v)) {
                    ps.setDouble(i, v);
                    return;
                }
            }
            ps.setNull(i, Types.DOUBLE);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            Double d = rs.getDouble(i);
            if (rs.wasNull()) return null;
            else return d;
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            Double d = rs.getDouble(field);
            if (rs.wasNull()) return null;
            else return d;
        }

        @Override
        public String getSQLType() {
            return "float";
        }
    }

    /**
     * Passes text straight through; the cast in set requires a String or null.
     */
    static class StringSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            ps.setString(i, (String) o);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            return rs.getString(i);
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            return rs.getString(field);
        }

        @Override
        public String getSQLType() {
            return "text";
        }
    }

    static class FloatSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            if (o == null) ps.setNull(i, Types.FLOAT);
            else ps.setFloat(i, (Float) o);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            return rs.getFloat(i);
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            return rs.getFloat(field);
        }

        @Override
        public String getSQLType() {
            // Float and double columns share the type name float.
            return "float";
        }
    }

    static class LongSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            if (o == null) ps.setNull(i, Types.BIGINT);
            else ps.setLong(i, (Long) o);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            return rs.getLong(i);
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            return rs.getLong(field);
        }

        @Override
        public String getSQLType() {
            return "long";
        }
    }

    static class BooleanSQLConverter implements SQLConverter {
        @Override
        public void set(PreparedStatement ps, int i, Object o) throws SQLException {
            if (o == null) ps.setNull(i, Types.BOOLEAN);
            else ps.setBoolean(i, (Boolean) o);
        }

        @Override
        public Object get(ResultSet rs, int i) throws SQLException {
            return rs.getBoolean(i);
        }

        @Override
        public Object get(ResultSet rs, String field) throws SQLException {
            return rs.getBoolean(field);
        }

        @Override
        public String getSQLType() {
            return "boolean";
        }
    }

    /**
     * Binds a value as parameter i of a prepared statement and reads a column back by index or
     * label; getSQLType returns a type name such as int or text.
     */
    public static interface SQLConverter {
        public String getSQLType();

        public void set(PreparedStatement ps, int i, Object o) throws SQLException;

        public Object get(ResultSet rs, int i) throws SQLException;

        public Object get(ResultSet rs, String field) throws SQLException;
    }

    /**
     * Each constant ties a type name to the Java class of its values and to an SQL binder, and
     * builds its own pair of text converters when it is constructed.
     */
    public static enum SIMPLETYPE {
        INT("int", Integer.class, new IntSQLConverter()),
        BOOLEAN("boolean", Boolean.class, new BooleanSQLConverter()),
        FLOAT("float", Float.class, new FloatSQLConverter()),
        DOUBLE("double", Double.class, new DoubleSQLConverter()),
        LONG("long", Long.class, new LongSQLConverter()),
        STRING("string", String.class, new StringSQLConverter()),
        /**
         * CHAR shares String.class with STRING; class lookups stop at the first match in
         * declaration order, so String.class always resolves to STRING.
         */
        CHAR("char", String.class, new StringSQLConverter());

        String name;
        SQLConverter sql_converter;
        SimpleTypeConverter silent_converter;
        SimpleTypeConverter nervous_converter;
        Class cz;

        SIMPLETYPE(final String s, Class cz, SQLConverter sqc) {
            this.name = s;
            this.sql_converter = sqc;
            this.cz = cz;
            // Registers the name so that get(String) can find this constant through EnumGetter.
            EnumGetter.add(s, this);
            // The silent converter returns null for unreadable text and the nervous one throws;
            // getConverter hands out one or the other.
            silent_converter = new SimpleTypeConverter(this, false);
            nervous_converter = new SimpleTypeConverter(this, true);
        }

        public String getName() {
            return this.name;
        }

        public SQLConverter getSQLConverter() {
            return this.sql_converter;
        }

        public static SIMPLETYPE get(Class c) {
            return get(c, false);
        }

        static SIMPLETYPE get(Class c, boolean simple) {
            return get(c, simple, true);
        }

        static SIMPLETYPE get(Class c, boolean simple, boolean throw_exc) {
            for (SIMPLETYPE st : SIMPLETYPE.values()) {
                // Compares classes by identity, so only the exact class matches, not a subclass.
                if (st.cz == c) return st;
            }
            // Otherwise retries with the class that ReflectedObject.getSimpleClass returns; that
            // retry passes true for throw_exc, so a failed retry throws even when the caller asked
            // for null.
            Class sc = ReflectedObject.getSimpleClass(c);
            if (sc != null) {
                return get(sc, true);
            }
            if (throw_exc) throw new RuntimeException("unknown converter for " + c.getName());
            return null;
        }

        public static SIMPLETYPE get(String s) {
            return (SIMPLETYPE) EnumGetter.get(s);
        }

        /**
         * True for DOUBLE, INT, LONG and FLOAT; BOOLEAN, STRING and CHAR are not numerical.
         */
        public boolean isNumerical(){
            switch(this){
                case DOUBLE:
                case INT:
                case LONG:
                case FLOAT:
                    return true;
                default:
                    return false;
            }
        }

    }

    public static SIMPLETYPE get(Object o){return get(o,true);}

    /**
     * A null value gives null even when throw_exc is true.
     */
    public static SIMPLETYPE get(Object o,boolean throw_exc) {
        if(o==null) return null;
        return SIMPLETYPE.get(o.getClass(), false,throw_exc);
    }

    /**
     * Tries the class's text as a registered name first, then a class lookup, which throws for an
     * unmatched class; throw_exc only chooses which of the two converters is returned.
     */
    public static StringConverter getConverter(Class clazz, boolean throw_exc) {
        SIMPLETYPE st = SIMPLETYPE.get("" + clazz);
        if (st == null) st = SIMPLETYPE.get(clazz);
        return (throw_exc ? st.nervous_converter : st.silent_converter);
    }

    public static StringConverter getConverter(String typename, boolean throw_exc) {
        SIMPLETYPE st = SIMPLETYPE.get(typename);
        // Fails at once for an unregistered name and lists the registered names in the message.
        if (st == null) throw new RuntimeException("unknown simpletype name: " + typename +
                "known types: " + EnumGetter.getLookups(SIMPLETYPE.class));
        return (throw_exc ? st.nervous_converter : st.silent_converter);
    }

    public static final String VECTOR_TYPE = "vector";
    public static final String XML_TYPE = "xml_element";

    SIMPLETYPE st;
    boolean throw_exc = false;

    public SimpleTypeConverter(String st_name) {
        this(st_name, false);
    }

    public SimpleTypeConverter(String st_name, boolean throw_exception_if_error) {
        this(SIMPLETYPE.get(st_name), throw_exception_if_error);
    }

    public SimpleTypeConverter(SIMPLETYPE st) {
        this(st, false);
    }

    public SimpleTypeConverter(SIMPLETYPE st, boolean throw_exception_if_error) {
        this.st = st;
        this.throw_exc = throw_exception_if_error;
    }


    /**
     * Applied with matches() and case ignored, so the whole text must fit: "NA" and "n. def."
     * match NOTANUMBER, "Infinity" and "maxval" match INFINITY, and "-inf" or "negative infinity"
     * match NEG_INFINITY.
     */
    Pattern NOTANUMBER = Pattern.compile("NaN|null|na|NA|n\\. def\\.", Pattern.CASE_INSENSITIVE);
    Pattern INFINITY = Pattern.compile("inf|infty|infinity|maxval", Pattern.CASE_INSENSITIVE);
    Pattern NEG_INFINITY = Pattern.compile("(-|neg|negative)( )?(inf|infty|infinity|minval)", Pattern.CASE_INSENSITIVE);

    /**
     * Turns every comma into a point so decimal commas parse, e.g. "3,14" becomes "3.14"; text
     * without a comma is returned unchanged.
     */
    static String getNumString(String s) {
        if (s.indexOf(',') < 0) return s;
        return s.replaceAll(",", ".");
    }

    /**
     * Maps each string through doubleValue, so decimal commas are accepted and unreadable text
     * becomes null rather than an error.
     */
    public static Vector<Double> toDouble(String[] s) {
        return ObjectGetter.map(s, (ss) -> {
			return  SimpleTypeConverter.doubleValue(ss);
        });
    }

    /**
     * Checks the exact runtime class. A Double passes through, while a Float, Long or Integer is
     * widened. Text is parsed by the silent DOUBLE converter, so "2,5" gives 2.5 and "abc" gives
     * null. Any other class throws.
     */
    public static Double doubleValue(Object o) {
        if (o == null) return null;
        Class cz = o.getClass();
        if (cz == Double.class) return (Double) o;
        else if (cz == String.class) {
            return (Double) SIMPLETYPE.DOUBLE.silent_converter.convert(
                    SimpleTypeConverter.getNumString((String) o));
        } else if (cz == Float.class) return ((Float) o).doubleValue();
        else if (cz == Long.class) return (double) (Long) o;
        else if (cz == Integer.class) return (double) (Integer) o;
        throw new RuntimeException("could not convert to double :" + o + " class: " + cz);
    }

    /**
     * Parses s, and if that fails retries once with surrounding whitespace trimmed, so " 42 "
     * gives 42. If both tries fail, it either throws with msg, formatted with infos, as a prefix,
     * or returns def_value.
     */
    public static Integer toInt(String s, Integer def_value, boolean error_if_not_int, String msg, Object... infos) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            try {
                /* also try to remove spaces */
                return (Integer.parseInt(s.trim()));
            } catch (NumberFormatException nfe2) {
                if (error_if_not_int) throw new FRuntimeException("%s can not convert >%s< to integer",
                        (msg == null ? "" : String.format(msg, infos)), s);
                else return def_value;
            }
        }
    }

    /**
     * Parses s into the type of def, found from def's class. A null s returns def, and so does any
     * exception, such as one for a class with no SIMPLETYPE or for a null def.
     */
    public static <A> A convert_with_default(String s, A def) {
        if (s == null) return def;
        try {
            SimpleTypeConverter.SIMPLETYPE st = SIMPLETYPE.get(def.getClass());
            return (A) new SimpleTypeConverter(st, false).convert(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Returns null for null input; otherwise parses by st, and falls back to the spelled-out
     * special values below only on a NumberFormatException.
     */
    public Object convert(String s) {
        if (s == null) return s;
        try {
            switch (st) {
                case DOUBLE: {
                    return Double.parseDouble(getNumString(s));
                }
                case INT:
                    // Integer and long text is neither trimmed nor comma-normalized, so " 5" fails
                    // the parse.
                    return Integer.parseInt(s);
                case LONG:
                    return Long.parseLong(s);
                case FLOAT:
                    return Float.parseFloat(getNumString(s));
                case BOOLEAN:
                    // Never throws: true only for "true" in any letter case, and every other text
                    // gives false.
                    return Boolean.parseBoolean(s);
                case CHAR:
                    // an empty text has no character: handled below like any text that is no number
                    if (s.isEmpty()) throw new NumberFormatException("empty text");
                    // Yields a Character holding only the first character of the text.
                    return s.charAt(0);
                case STRING:
                    return s;
                default:
                    return null;
            }
        } catch (NumberFormatException nfe) {
            // For DOUBLE the text "NaN" already parses directly, so this branch serves spellings
            // such as "na", "null" or "n. def.".
            if (NOTANUMBER.matcher(s).matches()) {
                switch (st) {
                    case DOUBLE:
                        return Double.NaN;
                    case INT:
                        return null;
                    case LONG:
                        return null;
                    case FLOAT:
                        return Float.NaN;
                    default:
                        return null;
                }
            } else if (INFINITY.matcher(s).matches()) {
                switch (st) {
                    case DOUBLE:
                        return Double.POSITIVE_INFINITY;
                    case INT:
                        return Integer.MAX_VALUE;
                    case LONG:
                        return Long.MAX_VALUE;
                    case FLOAT:
                        return Float.POSITIVE_INFINITY;
                }
            }
            if (NEG_INFINITY.matcher(s).matches()) {
                switch (st) {
                    case DOUBLE:
                        return Double.NEGATIVE_INFINITY;
                    case INT:
                        return Integer.MIN_VALUE;
                    case LONG:
                        return Long.MIN_VALUE;
                    case FLOAT:
                        return Float.NEGATIVE_INFINITY;
                }
            }
            // Keeps the NumberFormatException as the cause and names the text and the type.
            if (throw_exc) {
                throw new RuntimeException("error at converting " + s + " to " + st.name + " :" + nfe.getMessage(), nfe);
            } else return null;
        }
    }

    /**
     * Uses instanceof, so a null or a Long throws. Text goes through the silent DOUBLE converter
     * after commas are replaced, giving null for unreadable text.
     */
    public static Double toDouble(Object o) {
        if (o instanceof Integer) return 1. * ((Integer) o);
        else if (o instanceof Float) return 1. * ((Float) o);
        else if (o instanceof Double) return (Double) o;
            /* we assume that the string can be converted to double */
        else if (o instanceof String) {
            return (Double) (SIMPLETYPE.DOUBLE.silent_converter.convert(
                    SimpleTypeConverter.getNumString((String) o)));
        }
        throw new RuntimeException("cannot convert " + o + " to double");
    }

}
