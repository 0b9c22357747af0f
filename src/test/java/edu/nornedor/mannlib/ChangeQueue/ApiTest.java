/*
 * Exercises the queue's Java API and its command-line program against live queue and target
 * databases. Before each test, TestDb.clear empties the queue tables and TEST_T and rebuilds the
 * target's CQ_TEST_T with the single row (1,'old'). A queue connection is then opened, shared by
 * the test and closed after it. Tests that apply changes also open a target connection of their
 * own.
 */
package edu.nornedor.mannlib.ChangeQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Java API, the data layer and the command-line test program against the queue database. */
public class ApiTest {

  private Connection con;

  @Before
  public void setUp() throws Exception {
    // Clearing first makes the exact counts asserted below (one change, one group, zero field
    // rows) independent of earlier tests.
    TestDb.clear();
    con = TestDb.queue();
  }

  @After
  public void tearDown() throws Exception {
    con.close();
  }

  @Test
  public void changeQueueAddsListsAndRemovesAChangeWithItsFields() throws Exception {
    ChangeQueue queue = new ChangeQueue(con);
    Change ch = TestDb.change("CQ_TEST_T", Change.TYPE_UPDATE_CHANGE, "WHERE ID_C=1");
    ch.addField(TestDb.field("NAME_C", "new", SQLField.VARCHAR_TYPE));
    queue.addChange(ch);

    // The read-back copy must carry the same generated change id, the where clause and the field
    // value as the change that was added.
    Change[] all = queue.retriveAllChanges();
    assertEquals(1, all.length);
    assertEquals(ch.getChange_id(), all[0].getChange_id());
    assertEquals("WHERE ID_C=1", all[0].getWhere());
    assertEquals("new", ((SQLField)all[0].getFields().get(0)).getValue());

    queue.removeChange(ch);
    assertEquals(0, queue.retriveAllChanges().length);
    // Counting FIELDS_T checks that removeChange deletes the change's field rows as well as its
    // CHANGE_T row.
    assertEquals("0", TestDb.value(con, "SELECT COUNT(*) FROM FIELDS_T"));
  }

  @Test
  public void aGroupIsStoredAndReadBackWholeAllOrById() throws Exception {
    ChangeGroup grp = new ChangeGroup();
    grp.setTitle("API group");
    // Builds two inserts with ID_C "1" and "2". The check on the second change reading back "2"
    // shows that reading keeps the stored order.
    for (int i = 1; i <= 2; i++) {
      Change ch = TestDb.change("CQ_TEST_T", Change.TYPE_INSERT_CHANGE, null);
      ch.addField(TestDb.field("ID_C", Integer.toString(i), SQLField.INT_TYPE));
      grp.addChange(ch);
    }
    grp.addChangeGroup(con);
    // The id is taken from a change because storing the group sets the group id on each of its
    // changes.
    int id = ((Change)grp.getChanges().get(0)).getGroup_id();

    ArrayList all = ChangeGroup.getAllFromDb(con);
    assertEquals(1, all.size());
    ChangeGroup read = (ChangeGroup)all.get(0);
    assertEquals(id, read.getId_c());
    assertEquals(2, read.getChanges().size());
    assertEquals("2", ((SQLField)((Change)read.getChanges().get(1)).getFields().get(0)).getValue());

    ChangeGroup byId = ChangeGroup.getGroupFromDb(con, id);
    assertEquals("API group", byId.getTitle());
    assertEquals(2, byId.getChanges().size());
    // Only one group exists after clear, so id + 1 matches none; getGroupFromDb must throw
    // SQLException rather than return an empty group.
    try { ChangeGroup.getGroupFromDb(con, id + 1); fail(); } catch (SQLException expected) {}
  }

  @Test
  public void doChangeAppliesEachTypeToTheTargetAndStoresItDone() throws Exception {
    Connection target = TestDb.target();
    Change insert = TestDb.change("CQ_TEST_T", Change.TYPE_INSERT_CHANGE, null);
    insert.addField(TestDb.field("ID_C", "2", SQLField.INT_TYPE));
    insert.addField(TestDb.field("NAME_C", "two", SQLField.VARCHAR_TYPE));
    Change update = TestDb.change("CQ_TEST_T", Change.TYPE_UPDATE_CHANGE, "WHERE ID_C=1");
    update.addField(TestDb.field("NAME_C", "updated", SQLField.VARCHAR_TYPE));
    Change[] changes = {insert, update,
      TestDb.change("CQ_TEST_T", Change.TYPE_RAWSQL_CHANGE, "INSERT INTO CQ_TEST_T VALUES (3, 'raw')"),
      TestDb.change("CQ_TEST_T", Change.TYPE_DELETE_CHANGE, "WHERE ID_C=2")};
    // Each change is stored in the queue before doChange so that its CHANGE_T row exists for the
    // status check.
    for (int i = 0; i < changes.length; i++) {
      changes[i].addChangeToDb(con);
      changes[i].doChange(con, target);
      assertEquals(Change.STATUS_DONE,
        TestDb.value(con, "SELECT STATUS_C FROM CHANGE_T WHERE CHANGE_ID_C=" + changes[i].getChange_id()));
    }
    // Trace: the target starts as (1,'old'). The insert adds (2,'two'), the update renames 1 to
    // 'updated', the raw SQL adds (3,'raw') and the delete removes 2. That leaves
    // "1:updated,3:raw" in ID_C order, so the array order matters.
    assertEquals("1:updated,3:raw", TestDb.value(target,
      "SELECT GROUP_CONCAT(ID_C, ':', NAME_C ORDER BY ID_C) FROM CQ_TEST_T"));
    target.close();
  }

  @Test
  public void commandLineProgramAddsReadsAndExecutesTenTestChanges() throws Exception {
    // Without jdbc.properties in the working directory, main is expected to print the connection
    // failure to stdout rather than throw.
    File props = new File("jdbc.properties");
    props.delete();
    assertTrue(runMain().contains("exception while trying to make connection"));

    // The basedir property gives the project root, defaulting to ".."; the copied template lets
    // main connect on the second run.
    Files.copy(new File(System.getProperty("basedir", ".."), "template.jdbc.properties").toPath(), props.toPath(),
      StandardCopyOption.REPLACE_EXISTING);
    String out = runMain();
    assertTrue(out, out.contains("ChangeGroup: Test ChangeGroup Title"));
    // Both counts of 10 show that main inserted ten rows into TEST_T and marked ten changes Done.
    assertEquals("10", TestDb.value(con, "SELECT COUNT(*) FROM TEST_T WHERE STR_C='TEST_VALUE'"));
    assertEquals("10", TestDb.value(con, "SELECT COUNT(*) FROM CHANGE_T WHERE STATUS_C='Done'"));
  }

  /**
   * Captures what main prints by swapping System.out for a buffer, restoring it in finally so a
   * thrown exception cannot leave later tests' output redirected.
   */
  private String runMain() {
    PrintStream stdout = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      ChangeGroup.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    return buf.toString();
  }

  @Test
  public void sqlValuesAreQuotedAndEscapedByType() {
    SQLField field = new SQLField();
    field.setSqlType(SQLField.VARCHAR_TYPE);
    field.setValue("O'Brien says \"hi\"");
    // For VARCHAR, single and double quotes are backslash-escaped and the whole value is wrapped
    // in single quotes.
    assertEquals("'O\\'Brien says \\\"hi\\\"'", field.getSqlValue());
    field.setValue(" 'quoted");
    // A leading space and quote are dropped: " 'quoted" becomes 'quoted'.
    assertEquals("'quoted'", field.getSqlValue());
    // Both the backslash and the quote are escaped: it\'s becomes it\\\'s.
    assertEquals("it\\\\\\'s", SQLField.esc("it\\'s"));

    field.setSqlType(SQLField.DATE_TYPE);
    field.setValue("2026-12-12");
    assertEquals("'2026-12-12'", field.getSqlValue());

    field.setSqlType(SQLField.INT_TYPE);
    field.setValue("42");
    assertEquals("42", field.getSqlValue());
    field.setValue("4x");
    // INT values are parsed, so "4x" fails with NumberFormatException instead of being passed on.
    try { field.getSqlValue(); fail(); } catch (NumberFormatException expected) {}
  }
}
