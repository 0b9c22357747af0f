/*
 * Shows a field-format change and lets a user edit it. makeDetails prints the description, editor
 * and status. makeReviewForm posts back to the same URI with one textarea per SQLField, the change
 * id, an editor box and an Execute button. doChange copies the posted values and editor into the
 * Change, then runs it against a second connection to the target database that is opened and
 * closed within the call.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * FieldChangeDetailHandler creates a page that combines an HTML <Form> and text from SQL fields
 * to allow for user to make changes to SQL fields at the Change Queue web services level
 */

public class FieldChangeDetailHandler extends ChangeDetailHandler {	
	
	
	
	public String makeDetails(Change cha, Connection con, HttpServletRequest req){
		
		StringBuffer o = new StringBuffer("<p>");
		o.append(ChangeQueueServlet.escapeHtml(cha.getDescription()));
		o.append("<p><TABLE>");			
		o.append("<TR><TD>editor:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getEditor_netid())).append("</TD></TR>\n");
		o.append("<TR><TD>status:</td><TD>").append(ChangeQueueServlet.escapeHtml(cha.getStatus())).append("</TD></TR>\n");
		o.append("</TABLE>\n");	 
		
		return o.toString();
	}
	
	
	public String makeReviewForm(Change cha, Connection con, HttpServletRequest req){
		StringBuffer o = new StringBuffer();		
		
		o.append("<hr><form action=\"" + req.getRequestURI() + "\" method=\"post\" name=\"FieldChangeDetailForm\">\n");
		
		// one textarea per field, named with FIELD_PREFIX so doChange can find it
		Iterator fields = cha.getFields().iterator();
		while( fields.hasNext() ){
			SQLField field = ( SQLField )fields.next();
			// A field named TITLE gets the textarea name "SQLFieldTITLE", which doChange reads
			// back with the same prefix.
			o.append(ChangeQueueServlet.escapeHtml(field.getName())).append(":<p><textarea cols=60 rows=12 maxlength=\"255\" name=\"").append(FIELD_PREFIX).append(ChangeQueueServlet.escapeHtml(field.getName())).append("\">");
			o.append(ChangeQueueServlet.escapeHtml(field.getValue())).append("</textarea><p>\n");
		}
		// The hidden change id tells the handler which change the submitted form belongs to.
		o.append("<input type=\"hidden\" value=\""+ cha.getChange_id() + "\" name=\"" + CHANGE_QUERY_STR + "\"/>\n");
		o.append("<p>Enter editor netid<input type=\"text\" maxlength=\"8\" name=\"").append(EDITOR_QUERY_STR).append("\"/>\n");
		o.append("<p><input type=\"Submit\" value=\"Execute").append("\" name=\"").append(EXECUTE_QUERY).append("\" />\n");
		o.append("<input type=\"Submit\" value=\"Go Back\"/></form>\n");
			
		return o.toString();
	}	
	
		
	String doChange(Change cha, Connection con, HttpServletRequest request) throws SQLException {
		StringBuffer sb = new StringBuffer("");
			
		Iterator fields = cha.getFields().iterator();
		while( fields.hasNext() ){
			SQLField field = ( SQLField )fields.next();
			sb.append("<p>").append(ChangeQueueServlet.escapeHtml(field.getName())).append(" ");
			String val =null;
			// A field with no posted parameter keeps the value it already had.
			if((val = request.getParameter(FIELD_PREFIX+field.getName())) !=null ){
				field.setValue(val);
			}
			sb.append(ChangeQueueServlet.escapeHtml(val));
		}		
			
		String editor = request.getParameter(EDITOR_QUERY_STR);
		// A missing or empty editor box leaves the stored editor netid unchanged.
		if(editor!=null && editor.length()>0) cha.setEditor_netid(editor);
		Connection target = bringMeTheVivo();
		// The finally block closes the target connection even when the change throws; the queue
		// connection con is left to the caller.
		try{ sb.append("<p>").append(ChangeQueueServlet.escapeHtml(cha.doChange(con, target))); }
		finally{ target.close(); }
		
			return sb.toString();
	}
	
	
	
	private Connection bringMeTheVivo() throws SQLException {
		// A missing target.driver class is rethrown as SQLException, so callers deal with a single
		// exception type.
		try { return ChangeQueueServlet.getTargetConnection(getServletConfig()); }
		catch (ClassNotFoundException ex) { throw new SQLException(ex.toString()); }
	}
	
	static final String FIELD_PREFIX = "SQLField";
	

}
