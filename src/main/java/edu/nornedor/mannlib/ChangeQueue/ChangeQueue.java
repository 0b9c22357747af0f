/*
 * Wraps one JDBC connection supplied by the caller and never closed here. It adds changes through
 * Change itself, deletes a change's rows, and loads every CHANGE_T row as a Change.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ChangeQueue {
	/** the jdbc connection to the queue db. */
    private Connection con=null;


    public ChangeQueue(Connection inCon) {
        con = inCon;
    }
		
		
	public void addChange(Change change) throws SQLException{
	        change.addChangeToDb(con);
	}
		
	
	public void removeChange(Change change) throws SQLException{
		// The change's field rows are deleted before its CHANGE_T row, and both are matched on
		// CHANGE_ID_C.
		String[] tables = {"FIELDS_T", "CHANGE_T"};
		for (int i = 0; i < tables.length; i++) {
			PreparedStatement ps = con.prepareStatement("DELETE FROM "+tables[i]+" WHERE CHANGE_ID_C=?");
			ps.setInt(1, change.getChange_id());
			ps.executeUpdate();
			ps.close();
		}
	}
	
	
	
	public Change[] retriveAllChanges() throws SQLException{
		ResultSet rs = con.createStatement().executeQuery("SELECT * FROM CHANGE_T");
		ArrayList changes = new ArrayList();
		while( rs.next() ){
			changes.add(new Change(rs, con));
		}
		rs.close();
		// Returns an empty array when CHANGE_T has no rows.
		return (Change[])changes.toArray(new Change[changes.size()]);
	}
	
	
	
}
