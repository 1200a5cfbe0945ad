/*
 * Each test builds a table in an in-memory HSQLDB using the dialect's normalized names. It inserts
 * three rows, two of which share a title containing a quote. It then runs queryPrepared with a
 * Query built from typed columns and an equality condition. The rows returned are checked for
 * count, order, values and Java types.
 */
package com.welvitro.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantString;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DatabaseConnection.queryPrepared on an in-memory HSQLDB: the values of a query are bound as
 * parameters and the rows come back in the query's select types.
 */
public class DatabaseConnectionTest {
	private DatabaseConnection db;

	@Before
	public void setUp() throws Exception {
		// Loading the driver class registers it with DriverManager for the URL below.
		Class.forName("org.hsqldb.jdbcDriver");
		// A named in-memory database lives as long as the JVM; the SHUTDOWN in tearDown drops it,
		// so the next setUp can create the table again.
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:dbconntest", "sa", "");
		db = new DatabaseConnection(new DatabaseDialectHypersonic(connection), connection);
		IDatabaseDialect dialect = db.getDialect();
		// Table and column names go through the dialect so the DDL matches the names the Query
		// generates.
		String table = dialect.getNormalizedTableName("note");
		String fields = dialect.getNormalizedTableNameForFields("note");
		String id = dialect.getNormalizedFieldName(fields, "id");
		String title = dialect.getNormalizedFieldName(fields, "title");
		db.executeStatement("CREATE TABLE " + table + " (" + id + " INTEGER, " + title + " VARCHAR(64))");
		db.executeStatement("INSERT INTO " + table + " VALUES (1, 'plain')");
		// The doubled quote is SQL's escape inside a literal, so the stored title is "it's
		// quoted".
		db.executeStatement("INSERT INTO " + table + " VALUES (2, 'it''s quoted')");
		db.executeStatement("INSERT INTO " + table + " VALUES (3, 'it''s quoted')");
	}

	@After
	public void tearDown() throws Exception {
		db.executeStatement("SHUTDOWN");
	}

	/**
	 * Selects id as Integer and title as String for rows whose title equals value, passed as a
	 * string constant rather than written into the SQL.
	 */
	private Query titleQuery(String value) {
		Query query = new Query();
		query.appendColumn("note", "id", Integer.class);
		IQueryExpression title = query.appendColumn("note", "title", String.class);
		query.appendWhereClause(new QueryComparison(title, new QueryConstantString(value, null), QueryComparison.Operator.EQUAL, false));
		return query;
	}

	@Test
	public void queryPreparedBindsValuesAndConvertsRows() throws Exception {
		List<Object[]> rows = db.queryPrepared(0, titleQuery("it's quoted"));
		assertEquals(2, rows.size());
		// Row order follows insertion here, so id 2 comes first and must compare equal to an
		// Integer 2.
		assertArrayEquals(new Object[] { 2, "it's quoted" }, rows.get(0));
		assertEquals(Integer.class, rows.get(1)[0].getClass());

		// With the same query, a first argument of 0 returns both matching rows and 1 returns one.
		assertEquals(1, db.queryPrepared(1, titleQuery("it's quoted")).size());
		// The quotes and OR inside the value are compared as literal title text, so no row
		// matches.
		assertEquals(0, db.queryPrepared(0, titleQuery("x' OR '1'='1")).size());
	}
}
