package edu.nornedor.mannlib.ChangeQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet creates an HTML table of the change groups in the change queue
 * database. The id of each group links to the ChangeGroupServlet page
 * (url ChangeGroup) that has the detail of that single change group.
 * The servlet's init parameters are listed below the table.
 */

public class ChangeQueueServlet extends HttpServlet {
	
	/**
	 * Lists every change group and then the init parameters. Values of names ending in "password"
	 * are shown as asterisks.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response)
	throws ServletException, IOException
	{	
		p_request.set(request);
		Connection con = null;
		ResultSet rs = null;
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		out.println("<h1>Queue of Pending and Processed Changes</h1> ");
		try {
			con = getConnection(getServletConfig());
		} catch (Exception ex) {
			// The parameters are listed here to help diagnose the failure. The loop after the
			// query runs as well, so they appear twice.
			out.println("Could not create connection to db.<p>"+ex+"<p>");		
			Enumeration it = getServletConfig().getInitParameterNames();
			while( it.hasMoreElements()){
				out.println("<p>");
				String name = (String)it.nextElement();
				String value = getServletConfig().getInitParameter(name);
				out.println(name+": ");
				// A null value prints as "null". A name ending in "password" never shows its
				// value.
				out.println(value==null?"null":name.endsWith("password")?"********":value);
			}
			out.println("<p>changequeue.diver: "+getServletConfig().getInitParameter("changequeue.driver"));
			out.println("<p>target.diver: "+getServletConfig().getInitParameter("target.driver"));
		}
		try{
			if(con != null)
				rs = con.createStatement().executeQuery(query);
		} catch (SQLException ex) {
			out.println("Could not execute query:<p>"+ex);
		}
		if(rs != null)
			out.print(makeQueryTable(rs));
		Enumeration it = getServletConfig().getInitParameterNames();
		while( it.hasMoreElements()){
			out.println("<p>");
			String name = (String)it.nextElement();
			String value = getServletConfig().getInitParameter(name);
			out.println(name+": ");
			out.println(value==null?"null":name.endsWith("password")?"********":value);
		}
		out.println("<p>changequeue.diver: "+getServletConfig().getInitParameter("changequeue.driver"));
		out.println("<p>target.diver: "+getServletConfig().getInitParameter("target.driver"));
				
		try{ if(con != null) con.close(); } catch (SQLException ex){ out.println("Error closing jdbc.Con:"+ex); }
		p_request.remove();
		out.close();
	}
		
	/**
	 * The alias 'Id' is the label makeQueryTable reads to build each link. Renaming it breaks the
	 * link. The other aliases only become column headings.
	 */
	private static String query = 	"SELECT GROUP_ID_C AS 'Id', TITLE_C AS 'Title', " +
	"STATUS_C AS 'Status', AUTHOR_C AS 'Author', MOD_DATE_C as 'Changed'  " +
	"FROM CHANGE_GROUP_QUEUE_T";
	
	
	/**
	 * <p>sets up <code>Connection</code> to the change queue db using values 
	 * from web.xml. This uses the changequeue.* prefix in config parameters.</p>
	 * @param config used to read parameters for set up. Servlet.getConfig is 
	 * the easiest way to get this.
	 */	
	public static Connection getConnection(ServletConfig config) throws SQLException, ClassNotFoundException {		
		// Loads the driver class named in changequeue.driver before DriverManager is asked for the
		// url.
		Class.forName(config.getInitParameter("changequeue.driver"));
		String url = config.getInitParameter("changequeue.url");
		String username =config.getInitParameter("changequeue.username");
		String word =config.getInitParameter("changequeue.password");
		return DriverManager.getConnection(url,username,word);
	}
	
		
	/**
	 * <p>sets up Connection to the target db using values 
	 * from web.xml. This uses the target.* prefix in config parameters.</p>
	 * @param config used to read parameters for set up. Servlet.getConfig is 
	 * the easiest way to get this.
	 */	
	public static Connection getTargetConnection(ServletConfig config) throws SQLException, ClassNotFoundException {		
		
		// Same as getConnection, but reads the target.* parameters.
		Class.forName(config.getInitParameter("target.driver"));
		String url = config.getInitParameter("target.url");
		String username = config.getInitParameter("target.username");
		String word = config.getInitParameter("target.password");
		return DriverManager.getConnection(url,username,word);
	}
	
	/**
	 * Returns the text with &, <, > and " written as HTML entities, so that it
	 * shows as text in a page or an attribute value.
	 */
	public static String escapeHtml(String in){
		// Null comes back as null. StringBuffer.append then writes the text "null".
		if(in == null) return null;
		// & is replaced first so the entities made by the later replacements are not escaped
		// again. For example, "<" becomes "&lt;", not "&amp;lt;".
		return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Turns an SQL result set into an HTML table. 
	 * The <table> ....</table> bounds the query results.
	 * The returned HTML table can be inserted into a jsp.
	 * @param rs SQL result set to be made into an HTML table
	 */
	public String makeQueryTable(ResultSet rs){
		// The first column of each row links to the ChangeGroup page with the row's "Id" value.
		// The version text is appended even after an SQLException.
		if( rs == null) return "result set was null";
		
		StringBuffer out = new StringBuffer();
		out.append("<TABLE BORDER=\"1\">\n");      
		
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int numCols= rsmd.getColumnCount(); 
			
			out.append("<TR>");
			for(int i = 1; i <= numCols; i++)
				out.append("<TH>").append(rsmd.getColumnLabel(i));					       	        
			out.append("</TR>\n");
			
			while (rs.next()){
				out.append("<TR>");
				for(int i = 1; i <= numCols; i++) {	
					out.append("<TD>");					
					Object obj = rs.getObject(i);
					if(i == 1){
						out.append("<A HREF=\"");
						out.append(getChangeUrl());
						out.append("?id=");
						// Read by label, so it must match the 'Id' alias in query.
						out.append( rs.getString("Id") );
						out.append("\">");
						
											
					}
					
					if( obj != null)
						out.append(escapeHtml(obj.toString()));
					else 
						out.append("&nbsp;");
					if(i==1)				
						out.append("</A>");
				}
				out.append("</TR>\n");
			}	
			
			out.append("</TABLE>\n");      
		}catch(SQLException e) {
			out.append("</TABLE><H1>Exception:</H1> "+e.getMessage());
		}
		out.append("using makeQueryTable v0.01");
		return out.toString();
	}
	
		
	/**
	 * Depends on doGet having set p_request on this thread.
	 */
	private String getChangeUrl(){
		return p_request.get().getContextPath() + "/ChangeGroup";
	}
	
	private ThreadLocal<HttpServletRequest> p_request = new ThreadLocal<HttpServletRequest>();
	
	
	private void  p(PrintWriter out)throws IOException{
		out.println("<p>");
	}
}
