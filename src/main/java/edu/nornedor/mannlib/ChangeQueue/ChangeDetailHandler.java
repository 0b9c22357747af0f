/*
 * Serves a detail page for one queued change, chosen by the changeid parameter. Each request loads
 * the change and prints its details, then shows one of four things: a notice that the change is
 * done, an editable review form when review is present, the result of executing the submitted SQL
 * when execute is present, or a button leading to review. Execution replaces the change's where
 * text with the submitted sqlQuery and an optional editorNetid. It then runs the change through
 * Change.doChange, using one connection as both queue and target, which records the change as
 * done. The page ends with a form back to the change's group and a footer, and the connection is
 * closed after each request.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeDetailHandler extends HttpServlet {

  /**
   * Request parameter names shared between the forms this servlet writes and the values doGet
   * reads back.
   */
  public static final String CHANGE_QUERY_STR = "changeid";
  public static final String REVIEW_QUERY = "review";
  public static final String EXECUTE_QUERY ="execute";
  public static final String SQL_QUERY_STR = "sqlQuery";
  public static final String EDITOR_QUERY_STR = "editorNetid";
  public static final String version = "0.01";

  /**
   * The review form posts and the display form gets, so both verbs share one path.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request,response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    Connection con = null;
    Change cha = null;  
    String sql = "not set";

    // Only presence matters; a named submit button puts its name into the request when clicked.
    boolean isRev = (request.getParameter(ChangeDetailHandler.REVIEW_QUERY) != null);
    boolean isExe = (request.getParameter(ChangeDetailHandler.EXECUTE_QUERY) != null);
    try{
      con = ChangeQueueServlet.getConnection(getServletConfig());
      cha = getChange(con, request);
      if( cha == null ) {
        out.print("Could not find the indicated change: "+ChangeQueueServlet.escapeHtml(request.getParameter(ChangeDetailHandler.CHANGE_QUERY_STR)));          
      }

      //header like html and head
      out.print(makeHeader(cha, con, request));
          
      //top of the actual page
      out.print(makeTop(cha, con, request));
          
      //query that shows the details
      out.print(makeDetails(cha, con, request));
          
      // query that gets confirmation for a change operation
      if(  cha.isDone() ){
        // The done check comes before review and execute, so a finished change cannot be run again
        // from this page even if those parameters are sent.
        out.print("<b>Change has alreday been done</b>");
      } else if ( isRev ) {
        out.print( makeReviewForm(cha, con, request));
      } else if ( isExe) {
        // SQL and number failures are shown inline and the page still ends with the back form.
        // Status is saved only after the statement succeeds, so a failed run stays not done. sql
        // still reads "not set" here because doChange throws before returning.
        try{
          sql = doChange(cha,con, request);
          out.print("<b>Successful change of data: </b><p>"+sql);
        } catch(java.sql.SQLException | NumberFormatException ex) {
          out.print("Change Failed:"+ChangeQueueServlet.escapeHtml(ex.toString())+"<p>"+sql+"<p>"+"modifications will not be saved");          
        }
      } else {
        out.print( makeDisplayForm(cha, con, request));
      }          
          
      // a form for return to the group url
      out.print( makeBackToGroupForm(cha, con, request));          
                    
    } catch (java.sql.SQLException | ClassNotFoundException ex){
      // Connection and lookup failures are printed as-is; the finally block still writes the
      // footer and closes the connection.
      out.print("Could not execute:<p>"+ex);
    } finally {
      // bottom like footer and </html>
      out.print(makeFooter(cha, con, request));          
      // A close failure is written into the page rather than thrown, so out.close still runs.
      try{ if (con != null) con.close(); } catch (java.sql.SQLException ex){ out.println("Error closing jdbc.Con:"+ex); }
      out.close();
    }      
    return ;
  }

  /**
   * Binds the changeid parameter as a string, moves to the first matching row and builds the
   * Change, with its fields, from that row.
   */
  Change getChange(Connection con, HttpServletRequest request) throws java.sql.SQLException {
    Change retv = null;        
    String id = request.getParameter(ChangeDetailHandler.CHANGE_QUERY_STR);

    PreparedStatement ps = con.prepareStatement("SELECT * FROM CHANGE_T WHERE CHANGE_ID_C=?");
    ps.setString(1, id);
    ResultSet rs = ps.executeQuery();
    rs.next();
    retv = new Change(rs, con);
    rs.close();
    return retv;
  }

  /**
   * The submitted SQL overwrites where before running, so the reviewed text, not the stored one,
   * is what executes and what is saved; a missing or blank editor keeps the stored editor. The
   * returned statement text is HTML-escaped for the page.
   */
  String doChange(Change cha, Connection con, HttpServletRequest request) throws java.sql.SQLException{
    cha.setWhere(request.getParameter(ChangeDetailHandler.SQL_QUERY_STR));
    String editor = request.getParameter(ChangeDetailHandler.EDITOR_QUERY_STR);
    if( editor != null && editor.length() > 0 )
      cha.setEditor_netid(editor);
    return ChangeQueueServlet.escapeHtml(cha.doChange(con, con));
  }

    
  public String makeHeader(Change cha, Connection con, HttpServletRequest req){
    return "<HEAD><TITLE>Change Detail</TITLE></HEAD>";
  }

  /**
   * Returns nothing; doGet still prints it between the header and the details.
   */
  public String makeTop(Change cha, Connection con, HttpServletRequest req){
    return "";
  }

  /**
   * Text columns are escaped; type is printed as its numeric code, 0 to 3 for insert, update,
   * delete and raw.
   */
  public String makeDetails(Change cha, Connection con, HttpServletRequest req){
    StringBuffer o = new StringBuffer("<TABLE>\n");
    o.append("<TR><TD>desc:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getDescription())).append("</TD></TR>\n");
    o.append("<TR><TD>editor:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getEditor_netid())).append("</TD></TR>\n");
    o.append("<TR><TD>status:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getStatus())).append("</TD></TR>\n");
    o.append("<TR><TD>display format:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getFormat())).append("</TD></TR>\n");
    o.append("<TR><TD>SQL type:</td><TD>").append(cha.getType()).append("</TD></TR>\n");
    o.append("<TR><TD>SQL:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getWhere())).append("</TD></TR>\n");
    o.append("</TABLE>\n");
    return o.toString();
  }
    
  /**
   * Posts back to the same URI with the SQL prefilled from where, an editor box and the change id
   * hidden. Only the Execute button carries the execute name; Go Back submits without review or
   * execute, so the next request shows the display form.
   */
  public String makeReviewForm(Change cha, Connection con, HttpServletRequest req){
    StringBuffer o = new StringBuffer();
    o.append("<hr><form action=\"").append(req.getRequestURI()).append("\" method=\"post\" name=\"form1\">");
    o.append("SQL to Execute:<p><textarea cols=60 rows=12 maxlength=\"255\" name=\"");
    o.append(ChangeDetailHandler.SQL_QUERY_STR).append("\">");
    o.append(ChangeQueueServlet.escapeHtml(cha.getWhere())).append("</textarea>");
    o.append("<p>Enter editor netid:<input type=\"text\" maxlength=\"8\" name=\"");
    o.append(ChangeDetailHandler.EDITOR_QUERY_STR).append("\"/>");
    o.append("<input type=\"hidden\" value=\"").append(cha.getChange_id()).append("\" name=\"");
    o.append(ChangeDetailHandler.CHANGE_QUERY_STR).append("\" />");
    o.append("<p><input type=\"Submit\" value=\"Execute\" name=\"").append(ChangeDetailHandler.EXECUTE_QUERY).append("\" />");
    o.append("<input type=\"Submit\" value=\"Go Back\"/></form>");
    return o.toString();
  }

  /**
   * A GET form whose button adds the review parameter, which doGet answers with the review form.
   */
  public String makeDisplayForm(Change cha, Connection con, HttpServletRequest req){
    StringBuffer o = new StringBuffer();
    o.append("<form action=\"").append(req.getRequestURI()).append("\" method=\"get\" name=\"form1\">");
    o.append("<input type=\"hidden\" value=\"").append(cha.getChange_id()).append("\" name=\"");
    o.append(ChangeDetailHandler.CHANGE_QUERY_STR).append("\" >");
    o.append("<input type=\"Submit\" value=\"Review Changes...\" name=\"");
    o.append(ChangeDetailHandler.REVIEW_QUERY).append("\">");
    o.append("</form>");
    return o.toString();        
  }

  /**
   * Targets the ChangeGroup path under the context root and passes the group id as id.
   */
  public String makeBackToGroupForm(Change cha, Connection con, HttpServletRequest req){
    StringBuffer o = new StringBuffer();
    o.append("<form action=\"").append(req.getContextPath()).append("/ChangeGroup\" method=\"get\" >");
    o.append("<input type=\"hidden\" value=\"").append(cha.getGroup_id()).append("\" name=\"id\">");
    o.append("<input type=\"Submit\" value=\"Back to Group\">");
    o.append("</form>");
    return o.toString();        
  }

  // does not exist for change detail
  public String makeResults(Change cha, Connection con, HttpServletRequest req){
    // doGet never calls this.
    return "";
  }

  public String makeFooter(Change cha, Connection con, HttpServletRequest req){
    // Uses the runtime class name, so a subclass reports its own name.
    return "<p><i>page created with "+this.getClass().getName()+" v"+ChangeDetailHandler.version+"</p>";
  }

  private Connection getConnection() throws SQLException {
    // read the settings of the JDBC Connection from the init parameters
    String url = getInitParameter("changequeue.url");
    String username = getInitParameter("changequeue.username");
    String word = getInitParameter("changequeue.password");

    return DriverManager.getConnection(url, username, word);
  }
}
