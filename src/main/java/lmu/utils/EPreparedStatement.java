/*
 * Wraps a JDBC PreparedStatement, prepared to return generated keys, so that parameters are set by
 * field name instead of position; the constructor's varargs order gives each name its 1-based
 * parameter index. Each named setter first records the value as text in field2value, then, only
 * when a statement exists, resolves the index through n2i and calls the matching index setter.
 * Index setters turn an SQLException into a logged RuntimeException through
 * ExceptionManager.handleSQLException. The same field2value map can be filled from, or written to,
 * XML element attributes. After a failed execute, the error log lists the named fields that have
 * no value.
 */
package lmu.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * A PreparedStatement which uses column names for parameters. This prevents
 * disordering the parameters when updating queries.
 */
public class EPreparedStatement {
	Logger log = LogConfig.getLogger();
	/**
	 * Field name to 1-based JDBC parameter index; inverse_map holds the reverse, used only to name
	 * the field in error messages.
	 */
	HashMap<String, Integer> fieldmap = new HashMap<String, Integer>();
	HashMap<Integer, String> inverse_map = new HashMap<Integer, String>();
	/**
	 * Last value per field name as text, from setters or readAttribs; setString with null stores
	 * the key with a null value.
	 */
	HashMap<String,String> field2value = new HashMap<String,String>();
	
	String query;
	PreparedStatement ps;
	
	public EPreparedStatement(Connection c, String query, String...fields){
		this.query = query;
		// With a null connection ps stays null, and the named setters then only record values.
		if(c != null){
			try {
				this.ps = c.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			} catch (SQLException e) {
				throw new RuntimeException("error while preparing query: "+query, e);
			}
		}
		// Counting starts at 1 to match JDBC numbering, e.g. fields ("a","b") give a→1 and b→2; a
		// repeated name keeps its later index in fieldmap.
		int i = 0;
		for(String field : fields){
			i++;
			inverse_map.put(i, field);
			this.fieldmap.put(field, i);
		}
	}
	
	public PreparedStatement getPS() {
		return ps;
	}
	
	public int getGeneratedId(){
		return SQLUtils.getGeneratedId(ps);
	}
	
	/**
	 * reading and writing parameter values as XML attributes
	 */
	public void readAttribs(Element e) {
		// Only names declared in the constructor are looked up; an absent attribute leaves any
		// earlier value for that name unchanged.
		for(String n : fieldmap.keySet()){
			String v = XMLUtils.decodeAttrib(e, n);
			if(v == null) continue;
			field2value.put(n, v);
		}
	}
	
	public Integer getInt(String k) {
		String s = field2value.get(k);
		if(s == null) return null;
		// Text recorded by setDouble, such as "2.0", makes parseInt throw NumberFormatException.
		return Integer.parseInt(s);
	}
	
	public Double getDouble(String k) {
		String s = field2value.get(k);
		if(s == null) return null;
		return Double.parseDouble(s);
	}
	
	public String getString(String k) {
		return field2value.get(k);
	}
	
	
	
	public void writeAttribs(Element e) {
		// Writes every recorded value, including those from the setters, not only those read by
		// readAttribs.
		for(Map.Entry<String, String> m: field2value.entrySet()){
			XMLUtils.encodeAttrib(e, m.getKey(), m.getValue());
		}
	}
	
	public void close() throws SQLException {
		this.ps.close();
	}
	
	public boolean execute() throws SQLException{
		try {
			return ps.execute();
		} catch (SQLException e) {
			StringBuffer b = new StringBuffer();
			for(String k : this.fieldmap.keySet()) {
				// A field recorded with a null value counts as not set here, like a field never
				// set; the original exception is rethrown afterwards.
				if(field2value.get(k) != null) continue;
				if(b.length() > 0) b.append(", ");
				b.append(k);
			}
			if(b.length() > 0){
				log.error("error while executing "+ps+"\nfollowing params are not set: "+b.toString());
			}
			throw e;
		}
	}
	
	public ResultSet executeQuery() throws SQLException {
		return ps.executeQuery();
	}
	
	int n2i(String name){
		Integer r = fieldmap.get(name);
		if(r == null) throw new RuntimeException("unknown fieldname: "+name+" query: "+this.query+" fields: "+fieldmap);
		return r;
	}
	
	public void setInt(int i, int v){
		try {
			ps.setInt(i, v);
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "while setting param: ("+inverse_map.get(i)+":"+i+") to "+v+" into query: "+this.query, e);
		}
	}
	
	public void setInt(String i, int v){
		// The value is recorded before n2i runs, so an unknown name is stored even though n2i then
		// throws.
		this.field2value.put(i, ""+v);
		if(ps == null) return;
		setInt(n2i(i), v);
	}
	
	public int getIndexForField(String f){
		return n2i(f);
	}
	
	public void setString(String i, String v){
		this.field2value.put(i, v == null ? null : ""+v);
		if(ps == null) return;
		setString(n2i(i), v);
	}
	
	void ex(SQLException e, int i, String v){
		ExceptionManager.handleSQLException(log, "while setting param: ("+inverse_map.get(i)+":"+i+") to "+v+" into query: "+this.query, e);
	}
	
	public void setString(int i, String v){
		try {
			if(v == null) {
				// The parameter is bound with setNull using type code 1, and setString is then
				// still called with the null value.
				ps.setNull(i, 1);
			}
			ps.setString(i, v);
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "while setting param: ("+inverse_map.get(i)+":"+i+") to "+v+" into query: "+this.query, e);
		}
		
	}
	
	public void setFloat(String i, float v){
		this.field2value.put(i, ""+v);
		if(ps == null) return;
		setFloat(n2i(i), v);
	}
	
	public void setFloat(int i, float v){
		try {
			ps.setFloat(i, v);
		} catch (SQLException e) {
			ex(e, i, ""+v);
		}
	}
	
	public void setDouble(String i, double v){
		this.field2value.put(i, ""+v);
		if(ps == null) return;
		setDouble(n2i(i), v);
	}
	
	public void setDouble(int i, double v){
		try {
			ps.setDouble(i, v);
		} catch (SQLException e) {
			ex(e, i, ""+v);
		}
	}

	@Override
	public String toString() {
		return ""+this.ps;
	}
	
	
	
}
