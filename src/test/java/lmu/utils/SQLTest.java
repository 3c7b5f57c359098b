/*
 * Runs EPreparedStatement and EResultSet against an in-memory H2 database over one connection,
 * which try-with-resources closes. It covers named parameters in an insert and a select, generated
 * ids, the XML round-trip of parameter values, null getters, unknown field names, and SQL NULL
 * handling in the SIMPLETYPE converters.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.jdom.Element;
import org.junit.Test;

public class SQLTest {

	@Test
	public void namedParametersGeneratedIdsAndNulls() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sqltest")) {
			c.createStatement().execute("create table t (id int auto_increment primary key, name varchar(20), score double)");
			// The names after the SQL bind to the ? placeholders in order, so score is parameter 1
			// and name is parameter 2, whatever order the set calls come in.
			EPreparedStatement ins = new EPreparedStatement(c, "insert into t (score, name) values (?, ?)", "score", "name");
			ins.setString("name", "a%b");
			ins.setDouble("score", 2.5);
			ins.execute();
			// Each execute exposes the auto-increment key of the row it inserted: 1 for the first
			// row and 2 for the second.
			assertEquals(1, ins.getGeneratedId());
			ins.setString("name", null);
			ins.setDouble("score", 1);
			ins.execute();
			assertEquals(2, ins.getGeneratedId());

			// writeAttribs puts the current parameter values on the element. A statement with no
			// connection can read them back, and it gets score 1.0, the last value set.
			Element e = new Element("q");
			ins.writeAttribs(e);
			EPreparedStatement copy = new EPreparedStatement(null, "", "score", "name");
			copy.readAttribs(e);
			assertEquals(1.0, copy.getDouble("score"), 0);

			EPreparedStatement sel = new EPreparedStatement(c, "select * from t where id = ?", "id");
			sel.setInt("id", 2);
			ResultSet rs = sel.executeQuery();
			// The wrapper is made before rs.next() and reads the row the cursor is on after that
			// call.
			EResultSet ers = new EResultSet(rs);
			assertTrue(rs.next());
			// Row 2 had its name set to null, so the null-or-empty getter returns null. An absent
			// column also gives null, not an exception.
			assertNull(ers.getStringNOE("name"));
			assertEquals(1.0, ers.getDouble("score"), 0);
			assertNull(ers.getIntegerNOE("missing"));
			try {
				// An undeclared name is rejected with a RuntimeException that names the field.
				sel.setInt("nofield", 1);
				fail();
			} catch (RuntimeException ex) {
				assertTrue(ex.getMessage().contains("unknown fieldname: nofield"));
			}

			// null floats, longs and booleans are stored as SQL NULL
			c.createStatement().execute("create table n (f real, l bigint, b boolean)");
			java.sql.PreparedStatement ps = c.prepareStatement("insert into n values (?, ?, ?)");
			SimpleTypeConverter.SIMPLETYPE[] types = { SimpleTypeConverter.SIMPLETYPE.FLOAT, SimpleTypeConverter.SIMPLETYPE.LONG, SimpleTypeConverter.SIMPLETYPE.BOOLEAN };
			for (int i = 0; i < types.length; i++) {
				// Each converter is asked to bind null at positions 1 to 3, and all three columns
				// must end up NULL.
				types[i].getSQLConverter().set(ps, i + 1, null);
			}
			ps.execute();
			ResultSet nulls = c.createStatement().executeQuery("select count(*) from n where f is null and l is null and b is null");
			assertTrue(nulls.next());
			assertEquals(1, nulls.getInt(1));
		}
	}
}
