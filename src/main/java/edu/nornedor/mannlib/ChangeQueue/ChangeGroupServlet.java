/*
 * Renders an HTML page for one change group chosen by the "id" request parameter: it shows the
 * group's title as the heading, then a table of the group row. Under that row it lists the group's
 * changes, each linking to a detail page picked by the change's format. doGet stores the request
 * in a per-thread holder at the start and removes it at the end, and the link helpers read that
 * holder, so they only work between those two steps. One connection from
 * ChangeQueueServlet.getConnection is used by the header, the table and ChangeGroup loading, and
 * it is closed after the footer. Connect or query failures are printed into the page and the rest
 * still renders.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ChangeGroupServlet creates a page that displays information about one
 * Change Group.
 */

public class ChangeGroupServlet extends HttpServlet {	
	
	public void doGet(HttpServletRequest request,HttpServletResponse response)
		throws ServletException, IOException
	{		
		// Must run before makeQueryTable, whose link helpers read the request back from p_request.
		p_request.set(request);
		
		response.setContentType("text/html");
		
		PrintWriter out = response.getWriter();
		
		Connection con = null;
		// On failure con stays null, so the group query, the title lookup and the close are all
		// skipped and the page renders with the generic heading.
		try {con = ChangeQueueServlet.getConnection(getServletConfig());}
		catch (Exception ex){
			out.println("Could not create connection to db.<p>"+ex);		
		}
		
		
		String group_id_str = request.getParameter("id");
		String review = request.getParameter("review");
		String exe = request.getParameter("exe");
		ResultSet rs=null;
		if(con != null) try{
			// query ends in "GROUP_ID_C=", so adding "?" makes a one-parameter statement; id=42
			// selects the row whose GROUP_ID_C is 42.
			PreparedStatement ps = con.prepareStatement(query + "?");
			ps.setString(1, group_id_str);
			rs = ps.executeQuery();
		}
		catch (SQLException ex){
			out.println("Could not execute query:<p>"+ex);
		}
		
		out.println(makeHeader(con, request));
		
		// rs is null when there was no connection or the query failed, and then no table is
		// printed.
		if (rs != null)
			out.print(makeQueryTable(rs, true, con));
		
		out.print("<form action=\"" + request.getRequestURI() + "\" method=\"get\" name=\"form1\">");
		out.print("<input type=\"hidden\" value=\""+ ChangeQueueServlet.escapeHtml(group_id_str) + "\" name=\"id\" >");
		
		// The hidden review value is added only when an id is given and neither review nor exe was
		// sent.
		if( group_id_str != null && review == null && exe == null)
			out.print("<input type=\"hidden\" value=\""+ ChangeQueueServlet.escapeHtml(group_id_str) + "\" name=\"review\" >");
		
		out.print("</form>");
		out.print("<a href=\""+request.getContextPath()+"\">return to Change Queue</a>");
				
		out.print(makeFooter(con, request));
		try{ if(con != null) con.close(); } catch (SQLException ex){ out.println("Error closing jdbc.Con:"+ex); }
		
		// Clears the holder so a pooled container thread keeps no reference to this finished
		// request.
		p_request.remove();
		out.close();
		
		
	}
	
	
	/** 
	 * Returns an <h1> with the title of the requested change group, or a
	 * generic "Change Group" heading if there is none.
	 */
	String makeHeader(Connection con, HttpServletRequest req){
		// This default heading stays when there is no connection, no id, no matching row, or an
		// SQLException.
		String header = "<h1>Change Group</h1> ";
		try{
				if (con != null && req.getParameter("id") != null){
					String title_query = "SELECT TITLE_C FROM CHANGE_GROUP_QUEUE_T WHERE GROUP_ID_C=?";
					PreparedStatement ps = con.prepareStatement(title_query);
					ps.setString(1, req.getParameter("id"));
					ResultSet rs = ps.executeQuery();
					if (rs.next()){
						header = "<h1>" + ChangeQueueServlet.escapeHtml(rs.getString("TITLE_C")) + "</h1>";
					}				
				}
		}catch (SQLException ex){
			// do nothing
		}
		return header;
	}
	
	/** 
	 * Returns footer with version number
	 */
	public String makeFooter(Connection con, HttpServletRequest req){
		// For example "page created with edu.nornedor.mannlib.ChangeQueue.ChangeGroupServlet
		// v0.01".
		return "<p><i>page created with "+ this.getClass().getName() +" v"+version+"</p>";
	}
	
	/**
	 * Turns an SQL result set into an HTML table. 
	 * The returned HTML table can be inserted into a jsp.
	 * The <table> ....</table> bounds the query results.
	 * @param rs SQL result set to be made into an HTML table
	 */
	public String makeQueryTable(ResultSet rs, boolean withChanges, Connection con){
		if(rs == null) return "result of query was null";
		
		StringBuffer out = new StringBuffer();
		out.append("<TABLE >\n");      
		
		try {    
			ResultSetMetaData rsmd = rs.getMetaData();
			int numCols = rsmd.getColumnCount(); 
			
			out.append("<TR>");
			for(int i = 1; i <= numCols; i++)
				out.append("<TH>").append(rsmd.getColumnLabel(i));					       	        
			out.append("</TR>\n");
			
			// Each row gets one cell per column; the first cell is wrapped in a link to this page
			// for the row's group, and null values become a non-breaking space.
			while (rs.next()){
				out.append("<TR>");
				for(int i = 1; i <= numCols; i++) {	     
					out.append("<TD>");  			
					Object obj = rs.getObject(i);
					if((i == 1)  ) {
						out.append("<A HREF=\"");
						out.append(getChangeUrl());
						out.append("?id=");
						// Read by column name, so the result set must include GROUP_ID_C, as the
						// SELECT * here does.
						out.append(rs.getString("GROUP_ID_C"));  
						out.append("\">");												
					}
					
					if(obj != null)
						out.append(ChangeQueueServlet.escapeHtml(obj.toString()));
					else
						out.append("&nbsp;");
					if(i==1)				
						out.append("</A>");
				}
				out.append("</TR>\n");
				
				if( withChanges ){
					out.append("<TR><TD colspan=6><b>Changes in this group:</b></TD></TR>");
					// The ChangeGroup is built from the current row, so this must run before the
					// next rs.next() moves the cursor.
					out.append(makeChangeRows( new ChangeGroup(rs,con) ) );
				}
			}
			
			out.append("</TABLE>\n");      
		}catch(SQLException e) {
			// A failure part way through closes the table early and appends the driver's message
			// instead of throwing.
			out.append("</TABLE><H1>Exception:</H1> "+e.getMessage());
		}
		return out.toString();
	}
	
	public String makeChangeRows(ChangeGroup cGrp) {
		StringBuffer out = new StringBuffer();
		
		Iterator it = cGrp.getChanges().iterator();
		while( it.hasNext()) {
			Change cha = (Change)it.next();
			
			// Field-format changes link to FieldChangeDetailHandler and all others to
			// ChangeDetailHandler; both rows show the escaped description and status.
			if(Change.FORMAT_FIELD.equals(cha.getFormat())){
				
				out.append("<TR>");
				out.append("<TD colspan =4>Change: ");
				out.append("<A HREF=\"").append(getFieldChangeDetailUrl());
				out.append("?changeid=").append(cha.getChange_id()).append("\">");
				out.append(ChangeQueueServlet.escapeHtml(cha.getDescription())).append("</TD></A>");
				out.append("<TD>Status: ").append(ChangeQueueServlet.escapeHtml(cha.getStatus())).append("</TD>");
				out.append("field type</TR>");
			}else{
				
				out.append("<TR>");
				out.append("<TD colspan =4>Change: ");
				out.append("<A HREF=\"").append(getChangeDetailUrl());
				out.append("?changeid=").append(cha.getChange_id()).append("\">");				
				out.append(ChangeQueueServlet.escapeHtml(cha.getDescription())).append("</TD></A>");
				out.append("<TD>Status: ").append(ChangeQueueServlet.escapeHtml(cha.getStatus())).append("</TD>");
				out.append("default type</TR>");
			}
		}
		return out.toString();
	}
	
	/**
	 * These URL helpers read p_request, so they return a path only while doGet is running on the
	 * same thread.
	 */
	private String getChangeDetailUrl(){
		return p_request.get().getContextPath() + "/ChangeDetailHandler";
	}
	
	private String getFieldChangeDetailUrl(){
		return p_request.get().getContextPath() + "/FieldChangeDetailHandler";
	}
	
	private String getChangeUrl(){
		return p_request.get().getContextPath() + "/ChangeGroup";
	}
	
	private static String query = 	"SELECT * FROM " + 
	"CHANGE_GROUP_QUEUE_T WHERE GROUP_ID_C=";
	
	/**
	 * One servlet instance serves concurrent requests, so the current request is kept per thread
	 * instead of in a plain field.
	 */
	private ThreadLocal<HttpServletRequest> p_request = new ThreadLocal<HttpServletRequest>();
	static final String version = "0.01";
	
	private Connection getConnection() throws SQLException {	
		String url =getInitParameter("changequeue.url");
		
		String username=getInitParameter("changequeue.username");
		String word=getInitParameter("changequeue.password");
		return DriverManager.getConnection(url,username,word); 
	}	
	
	private void  p(PrintWriter out)throws IOException{
		out.println("<p>");
	}

}
