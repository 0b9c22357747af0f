/*
 * Builds an administration page for the change queue database. Each GET or POST opens a queue
 * connection and, when Destroy=Yes is sent, deletes every field, change and group row. It then
 * prints the page sections in a fixed order: title head, an empty top part, the destroy link,
 * links back to groups and queue, and a dump of init parameters with passwords masked plus the
 * request headers and paths. Errors are printed in place of the remaining sections, and the footer
 * and connection close always run.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * QueueAdminServlet creates an administration page for the Change Queue,
 * with links back to the groups and the queue and a list of parameters and headers.
 */

public class QueueAdminServlet extends HttpServlet {	
	
	public static final String CHANGE_QUERY_STR = "changeid";
	public static final String REVIEW_QUERY = "review";
	public static final String EXECUTE_QUERY = "execute";
	public static final String SQL_QUERY_STR = "sqlQuery";
	public static final String EDITOR_QUERY_STR = "editorNetid";
	/**
	 * Shown in the footer after the class name, e.g. "v0.01".
	 */
	public static final String version = "0.01";
	
	public void doPost(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException {		
		
		// POST is handled like GET, so a posted Destroy=Yes clears the data too.
		doGet(request, response);
		
     
	}
	
	public void doGet(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException {		
		
		response.setContentType("text/html");
		
		PrintWriter out = response.getWriter();
		
		Connection con = null;
		try {
			con = ChangeQueueServlet.getConnection(getServletConfig());
			
			
			// Only the exact, case-sensitive value "Yes" triggers deletion; field rows go first,
			// then changes, then groups.
			if( "Yes".equals(request.getParameter("Destroy"))){
				con.createStatement().executeUpdate("DELETE FROM FIELDS_T");
				con.createStatement().executeUpdate("DELETE FROM CHANGE_T");
				con.createStatement().executeUpdate("DELETE FROM CHANGE_GROUP_QUEUE_T");
				out.print("All Queue, Group and Change Data destroyed.<p>");
			}
			
			// Sections are appended in page order; if one of them throws, the ones after it are
			// skipped.
			out.print(makeHeader(con, request));
			out.print(makeTop(con, request));
			out.print(makeDetails(con, request));
			out.print(makeBackToGroupForm(con,request));
			
			out.print(makeParameterList(request));			
		} catch(SQLException | ClassNotFoundException ex) {
			// Covers both a missing changequeue.driver class and any SQL failure, including one in
			// the deletes.
			out.print("Could not execute:<p>"+ex);
		}finally{
			// Runs even after an error or when con is null; makeFooter does not use the
			// connection.
			out.print(makeFooter(con, request));		
			try{
				if(con != null)
					con.close();
			}catch(SQLException ex){
				out.println("Error closing jdbc.Con:"+ ex);
			}
			out.close();
		}
		
	}
	
	public String makeParameterList(HttpServletRequest req){
		StringBuffer out = new StringBuffer("<hr>Some InitParameters:<p>");
		Enumeration names = getInitParameterNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			// Values of names ending in "password" are masked, so changequeue.password shows as
			// ********.
			out.append(name).append(": ").append(name.endsWith("password")?"********":getInitParameter(name));
		}
		out.append("<p>headers: ");
		names = req.getHeaderNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			// Every request header is echoed on its own paragraph.
			out.append("<p>").append(name).append(": ").append(req.getHeader(name));
		}	
		out.append("<p>RequestURI:").append(req.getRequestURI());
		out.append("<p>RequestURL:").append(req.getRequestURL());
		out.append("<p>ServletPath:").append(req.getServletPath());

		
		
		return out.toString();
	}
	
	
	/** 
	 * Returns the HTML head with the page title.
	 */
	public String makeHeader(Connection con, HttpServletRequest req){
			return "<HEAD><TITLE>Change Detail</TITLE></HEAD>";	
	}
	
	
	
	public String makeTop(Connection con, HttpServletRequest req){
		return "";
	}
	
	public String makeDetails(Connection con, HttpServletRequest req){
		StringBuffer o = new StringBuffer();
		// The link points back to this servlet with Destroy=Yes, so following it performs the
		// deletion on the next request.
		o.append("<p><A href=\"").append(req.getRequestURI()).append("?Destroy=Yes\">Destroy all Queue, Group and Change Data!!!</a>");
		return o.toString();
	}
	
	
	public String makeBackToGroupForm(Connection con, HttpServletRequest req){
		StringBuffer o = new StringBuffer();
		// Both links are built from the context path, so they keep working wherever the
		// application is deployed.
		o.append("<p><A href=\"").append(req.getContextPath()).append("/ChangeGroup").append("\">Back to Groups</a>");
		o.append("<p><A href=\"").append(req.getContextPath()).append("/ChangeQueue").append("\">Back to Queue</a><p>");
	
		return o.toString();
	}	

	/**
	 * Returns footer with version number
	 */	
	public String makeFooter(Connection con, HttpServletRequest req){
		return  "<p><i>page created with "+ this.getClass().getName() +" v"+version+"</p>";
	}
	
	
		
/////////////////////
// HELPER METHODS
/////////////////////	
		
	private Connection getConnection() throws SQLException {	
		// Reads the changequeue.* init parameters; unlike ChangeQueueServlet.getConnection, it
		// does not load a driver class first.
		String url =getInitParameter("changequeue.url");
		
		String username=getInitParameter("changequeue.username");
		String word=getInitParameter("changequeue.password");
		return DriverManager.getConnection(url,username,word); 
	}
}
