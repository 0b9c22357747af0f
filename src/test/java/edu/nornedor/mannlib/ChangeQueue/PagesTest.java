/*
 * Serves src/main/webapp under /changequeue from one embedded Jetty server shared by the whole
 * class, and checks its pages through real HTTP requests. Before each test the databases are reset
 * and a group holding two changes is stored. The first is an UPDATE on CQ_TEST_T left at its
 * default format; the second is an SQL-format raw insert into TEST_T. Both carry "<queued>", so
 * the tests can check that pages HTML-escape stored text. The tests cover listing, group and
 * detail pages, executing edited changes, and the admin page; several also confirm that a page
 * request leaves no extra database connections open.
 */
package edu.nornedor.mannlib.ChangeQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages, served from src/main/webapp as web.xml joins them, asked over HTTP. */
public class PagesTest {

  /**
   * Static, because the server is started once in startServer and stopped after all tests; base is
   * the URL prefix that request appends paths to.
   */
  private static Server server;
  private static String base;
  /**
   * Kept so tests can build URLs and assertions from the change and group ids generated when the
   * group is stored.
   */
  private Change fieldChange;
  private Change sqlChange;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; the actual port is read back from the first
    // connector to build base.
    server = new Server(0);
    WebAppContext app = new WebAppContext(new File(System.getProperty("basedir", ".."), "src/main/webapp").getPath(), "/changequeue");
    // Classes are looked up in the test's own class loader before the webapp's.
    app.setParentLoaderPriority(true);
    server.setHandler(app);
    server.start();
    base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/changequeue/";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /** Stores group "Page group <draft>" with an UPDATE change of format FIELD on the target and a raw SQL change. */
  @Before
  public void storeGroup() throws Exception {
    TestDb.clear();
    fieldChange = TestDb.change("CQ_TEST_T", Change.TYPE_UPDATE_CHANGE, "WHERE ID_C=1");
    fieldChange.addField(TestDb.field("NAME_C", "<queued>", SQLField.VARCHAR_TYPE));
    sqlChange = TestDb.change("TEST_T", Change.TYPE_RAWSQL_CHANGE, "INSERT INTO TEST_T VALUES ('<queued>')");
    // Only this change gets format "SQL"; the group page test expects it linked to
    // ChangeDetailHandler and the other change to FieldChangeDetailHandler.
    sqlChange.setFormat("SQL");
    ChangeGroup grp = new ChangeGroup();
    grp.setTitle("Page group <draft>");
    grp.addChange(fieldChange);
    grp.addChange(sqlChange);
    Connection con = TestDb.queue();
    grp.addChangeGroup(con);
    con.close();
  }

  /**
   * Sends a GET when post is null, otherwise POSTs the form body as UTF-8. Any status other than
   * 200 fails the test, and the body is read to its end in 4 KB chunks.
   */
  private static String request(String path, String post) throws Exception {
    HttpURLConnection http = (HttpURLConnection)new URL(base + path).openConnection();
    if (post != null) {
      http.setDoOutput(true);
      OutputStream out = http.getOutputStream();
      out.write(post.getBytes("UTF-8"));
      out.close();
    }
    assertEquals(200, http.getResponseCode());
    InputStream in = http.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
    return buf.toString("UTF-8");
  }

  /** Asks for a page and waits up to 5 s for the database's connections to drop back to their number before. */
  private static void assertConnectionsClosedAfter(String path) throws Exception {
    Connection con = TestDb.queue();
    // THREADS_CONNECTED counts connections server-wide, including this one, which stays open both
    // before and after the request.
    String count = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME='THREADS_CONNECTED'";
    int before = Integer.parseInt(TestDb.value(con, count));
    request(path, null);
    // Connections may close only after the response arrives, so the count is polled up to 50 times
    // at 100 ms intervals before the final check.
    for (int i = 0; i < 50 && Integer.parseInt(TestDb.value(con, count)) > before; i++) Thread.sleep(100);
    assertTrue(path, Integer.parseInt(TestDb.value(con, count)) <= before);
    con.close();
  }

  @Test
  public void queuePageListsEachGroupLinkingToItsPage() throws Exception {
    ChangeGroup other = new ChangeGroup();
    other.setTitle("Second group");
    Connection con = TestDb.queue();
    other.addChangeGroup(con);
    // The id is read from the database because an empty group has no change to read it from.
    String otherId = TestDb.value(con, "SELECT GROUP_ID_C FROM CHANGE_GROUP_QUEUE_T WHERE TITLE_C='Second group'");
    con.close();

    String page = request("", null);
    assertTrue(page, page.contains("<TD>Page group &lt;draft&gt;") && page.contains("<TD>Second group"));
    assertTrue(page.contains("HREF=\"/changequeue/ChangeGroup?id=" + fieldChange.getGroup_id() + "\""));
    assertTrue(page.contains("HREF=\"/changequeue/ChangeGroup?id=" + otherId + "\""));
    // The ChangeQueue path is expected to list the same groups as the root path.
    assertTrue(request("ChangeQueue", null).contains("<TD>Second group"));
    assertConnectionsClosedAfter("");
  }

  @Test
  public void groupPageShowsTheGroupAndLinksEachChangeByFormat() throws Exception {
    String page = request("ChangeGroup?id=" + fieldChange.getGroup_id(), null);
    assertTrue(page, page.startsWith("<h1>Page group &lt;draft&gt;</h1>"));
    assertTrue(page.contains("Changes in this group"));
    // The link target follows the change's format: default-format changes go to
    // FieldChangeDetailHandler and SQL ones to ChangeDetailHandler.
    assertTrue(page.contains("FieldChangeDetailHandler?changeid=" + fieldChange.getChange_id() + "\""));
    assertTrue(page.contains("/ChangeDetailHandler?changeid=" + sqlChange.getChange_id() + "\""));
    assertTrue(page.contains("Status: new"));
    assertTrue(page.contains("<a href=\"/changequeue\">return to Change Queue</a>"));
    assertConnectionsClosedAfter("ChangeGroup?id=" + fieldChange.getGroup_id());
  }

  @Test
  public void changeDetailPageReviewsAndExecutesTheEditedSql() throws Exception {
    // With review=1 the page shows an editable form; the textarea holds the escaped stored SQL,
    // and a hidden input carries the group id.
    String page = request("ChangeDetailHandler?changeid=" + sqlChange.getChange_id() + "&review=1", null);
    assertTrue(page, page.contains("name=\"sqlQuery\">INSERT INTO TEST_T VALUES ('&lt;queued&gt;')</textarea>"));
    assertTrue(page.contains("name=\"editorNetid\""));
    assertTrue(page.contains("<input type=\"hidden\" value=\"" + sqlChange.getGroup_id() + "\" name=\"id\">"));

    // The form encoding decodes to INSERT INTO TEST_T VALUES ('<edited>'), which is expected to
    // run in place of the stored SQL.
    page = request("ChangeDetailHandler", "sqlQuery=INSERT+INTO+TEST_T+VALUES+('%3Cedited%3E')&editorNetid=ed1&changeid="
      + sqlChange.getChange_id() + "&execute=Execute");
    assertTrue(page, page.contains("Successful change of data: </b><p>INSERT INTO TEST_T VALUES ('&lt;edited&gt;')"));
    Connection con = TestDb.queue();
    // TEST_T was emptied by clear, so its only row comes from the edited insert; the queued
    // statement never ran.
    assertEquals("<edited>", TestDb.value(con, "SELECT STR_C FROM TEST_T"));
    assertEquals("ed1 Done", TestDb.value(con, "SELECT CONCAT(EDITOR_NETID_C, ' ', STATUS_C) FROM CHANGE_T WHERE CHANGE_ID_C="
      + sqlChange.getChange_id()));
    con.close();

    page = request("ChangeDetailHandler?changeid=" + sqlChange.getChange_id() + "&review=1", null);
    // Once the change is done, review shows a "been done" message and offers no editable textarea.
    assertTrue(page.contains("been done") && !page.contains("<textarea"));
    // changeid=0 matches no change; the page reports the error while still returning status 200.
    assertTrue(request("ChangeDetailHandler?changeid=0", null).contains("Could not execute"));
  }

  @Test
  public void fieldChangePageAppliesTheEditedValuesToTheTarget() throws Exception {
    String page = request("FieldChangeDetailHandler?changeid=" + fieldChange.getChange_id() + "&review=1", null);
    // Each field's textarea is named SQLField followed by the column name, here SQLFieldNAME_C.
    assertTrue(page, page.contains("name=\"SQLFieldNAME_C\">&lt;queued&gt;</textarea>"));

    page = request("FieldChangeDetailHandler", "SQLFieldNAME_C=edited&editorNetid=ed2&changeid="
      + fieldChange.getChange_id() + "&execute=Execute");
    // The page echoes the UPDATE built from the table, the edited value quoted as VARCHAR, and the
    // stored where clause.
    assertTrue(page, page.contains("UPDATE CQ_TEST_T SET NAME_C='edited' WHERE ID_C=1"));
    Connection target = TestDb.target();
    assertEquals("edited", TestDb.value(target, "SELECT NAME_C FROM CQ_TEST_T WHERE ID_C=1"));
    target.close();
    Connection con = TestDb.queue();
    assertEquals("ed2 Done", TestDb.value(con, "SELECT CONCAT(EDITOR_NETID_C, ' ', STATUS_C) FROM CHANGE_T WHERE CHANGE_ID_C="
      + fieldChange.getChange_id()));
    con.close();
  }

  @Test
  public void adminPageListsItsLinksAndDestroysAllQueueData() throws Exception {
    String page = request("QueueAdmin", null);
    assertTrue(page, page.contains("href=\"/changequeue/ChangeQueue\">Back to Queue"));
    assertTrue(page.contains("changequeue.url: jdbc:mysql://localhost/changequeue"));
    assertTrue(page.contains("<p>Host: localhost"));

    // A GET with Destroy=Yes empties all three queue tables, so the summed row counts must come to
    // 0.
    page = request("QueueAdmin?Destroy=Yes", null);
    assertTrue(page, page.contains("destroyed"));
    Connection con = TestDb.queue();
    assertEquals("0", TestDb.value(con, "SELECT (SELECT COUNT(*) FROM CHANGE_GROUP_QUEUE_T) + "
      + "(SELECT COUNT(*) FROM CHANGE_T) + (SELECT COUNT(*) FROM FIELDS_T)"));
    con.close();
  }
}
