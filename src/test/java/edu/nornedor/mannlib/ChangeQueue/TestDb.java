package edu.nornedor.mannlib.ChangeQueue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The tests' way to the databases that web.xml names, and to their test data. */
class TestDb {

  static Connection queue() throws SQLException {
    // Same URL as web.xml; root with an empty password.
    return DriverManager.getConnection("jdbc:mysql://localhost/changequeue", "root", "");
  }

  static Connection target() throws SQLException {
    return DriverManager.getConnection("jdbc:mysql://localhost/changequeue_target", "root", "");
  }

  /** Empties the queue and TEST_T, and lays the target's test table CQ_TEST_T anew with row (1,'old'). */
  static void clear() throws SQLException {
    Connection con = queue();
    // Fields go before changes and changes before groups, so no row is deleted while a row
    // referring to it remains.
    String[] tables = {"FIELDS_T", "CHANGE_T", "CHANGE_GROUP_QUEUE_T", "TEST_T"};
    for (int i = 0; i < tables.length; i++)
      con.createStatement().executeUpdate("DELETE FROM " + tables[i]);
    con.close();
    con = target();
    // Dropped and created anew so a test that altered the table or its rows cannot leave traces;
    // every test sees exactly (1,'old').
    con.createStatement().executeUpdate("DROP TABLE IF EXISTS CQ_TEST_T");
    con.createStatement().executeUpdate("CREATE TABLE CQ_TEST_T (ID_C INT, NAME_C VARCHAR(64))");
    con.createStatement().executeUpdate("INSERT INTO CQ_TEST_T VALUES (1, 'old')");
    con.close();
  }

  /** The first column of the first row of a query, as a string. */
  static String value(Connection con, String sql) throws SQLException {
    ResultSet rs = con.createStatement().executeQuery(sql);
    // Null when the query returns no row.
    return rs.next() ? rs.getString(1) : null;
  }

  static Change change(String table, int type, String where) {
    Change ch = new Change();
    ch.setDescription("test change of " + table);
    ch.setTableName(table);
    ch.setType(type);
    ch.setWhere(where);
    // "new" is the status the group page shows as "Status: new".
    ch.setStatus("new");
    return ch;
  }

  static SQLField field(String name, String value, int sqlType) {
    SQLField field = new SQLField();
    field.setName(name);
    field.setValue(value);
    field.setSqlType(sqlType);
    return field;
  }
}
