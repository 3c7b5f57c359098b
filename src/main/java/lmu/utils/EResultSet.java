/*
 * Wraps a ResultSet so that numeric columns come back boxed, with null for SQL NULL, found by
 * calling wasNull right after each primitive getter. The *NOE variants pass a lambda to the static
 * check methods, which turn an SQLException into an FRuntimeException carrying the message and the
 * column name or position. gotResult and first accept a null result set.
 */
package lmu.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EResultSet {
	ResultSet rs;
	
	public EResultSet(ResultSet rs) {
		this.rs = rs;
	}
	
	public boolean gotResult(){
		return rs != null;
	}
	
	public Double getDouble(String name) throws SQLException {
		double d = rs.getDouble(name);
		// wasNull must follow the get directly, because getDouble returns 0 for SQL NULL and only
		// wasNull tells the two apart.
		if(rs.wasNull()) return null;
		return new Double(d);
	}
	
	public Double getDouble(int pos) throws SQLException {
		double d = rs.getDouble(pos);
		if(rs.wasNull()) return null;
		return new Double(d);
	}
	
	public boolean first(){
		// Returns false for a missing result set and also when the driver throws, for example on a
		// forward-only result set.
		if(rs == null) return false;
		try {
			return rs.first();
		} catch (SQLException e) {
			return false;
		}
	}
	
	public Float getFloat(String name) throws SQLException {
		Float d = rs.getFloat(name);
		if(rs.wasNull()) return null;
		return new Float(d.floatValue());
	}
	
	public Float getFloat(int pos) throws SQLException {
		Float d = rs.getFloat(pos);
		if(rs.wasNull()) return null;
		return new Float(d.floatValue());
	}
	
	public Integer getInteger(String name) throws SQLException {
		// Only this getter catches every exception and returns null, so a bad column name yields
		// null rather than an error, and getIntegerNOE(String) never reaches check's
		// FRuntimeException.
		try {
			Integer d = rs.getInt(name);
			if(rs.wasNull()) return null;
			return new Integer(d.intValue());
		} catch (Exception e) {
			return null;
		}
	}
	
	public Integer getInteger(int pos) throws SQLException {
		Integer d = rs.getInt(pos);
		if(rs.wasNull()) return null;
		return new Integer(d.intValue());
	}
	
	public Long getLong(String name) throws SQLException {
		Long d = rs.getLong(name);
		if(rs.wasNull()) return null;
		return new Long(d.longValue());
	}
	
	public Long getLong(int pos) throws SQLException {
		Long d = rs.getLong(pos);
		if(rs.wasNull()) return null;
		return new Long(d.longValue());
	}
	
	
// methods without checked exceptions (*NOE = no exception) below
	
	
	interface SQLGetterS<A> {
		/**
		 * Getter shapes that may throw SQLException, so lambdas over the checked getters fit the
		 * check methods.
		 */
		public A get(String name) throws SQLException;
	}
	
	interface SQLGetterI<A> {
		public A get(int pos) throws SQLException;
	}
	
	public static <A> A check(String name, SQLGetterS<A> getter) {
		try {
			return getter.get(name);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while getting %s from result set", e, e.getMessage(), name);
		}
	}
	
	public static <A> A check(int pos, SQLGetterI<A> getter) {
		try {
			return getter.get(pos);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s while getting %s from result set", e, e.getMessage(), pos);
		}
	}
	
	
	/**
	 * no-exception methods
	 */
	
	public Double getDoubleNOE(String name) {
		return check(name, (f) -> getDouble(f));
	}

	public Double getDoubleNOE(int pos) {
		return check(pos, (i) -> getDouble(i));
	}
	
	public Float getFloatNOE(String name) {
		return check(name, (f) -> getFloat(f));
	}	
	
	public Float getFloatNOE(int pos) {
		return check(pos, (i) -> getFloat(i));
	}
	
	public Integer getIntegerNOE(String name) {
		return check(name, (f) -> getInteger(f));
	}
	public Integer getIntegerNOE(int pos) {
		return check(pos, (i) -> getInteger(i));
	}
	
	public Long getLongNOE(String name) {
		return check(name, (f) -> getLong(f));
	}	
	
	public Long getLongNOE(int pos) {
		return check(pos, (i) -> getLong(i));
	}
	
	public String getStringNOE(String name) {
		// String and boolean variants call the ResultSet directly; by JDBC rules getBoolean gives
		// false, not null, for SQL NULL.
		return check(name, (f) -> rs.getString(f));
	}	
	
	public String getStringNOE(int pos) {
		return check(pos, (i) -> rs.getString(i));
	}
	
	public Boolean getBooleanNOE(String name) {
		return check(name, (f) -> rs.getBoolean(f));
	}	
	
	public Boolean getBooleanNOE(int pos) {
		return check(pos, (i) -> rs.getBoolean(i));
	}
	
	public String getInfo() {
		return SQLUtils.showResults(rs);
	}


}
