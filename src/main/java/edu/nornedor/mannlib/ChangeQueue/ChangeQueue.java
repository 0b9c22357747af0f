package edu.nornedor.mannlib.ChangeQueue;

import java.sql.Connection;
import java.sql.SQLException;

public class ChangeQueue {
	/** the jdbc connection to the queue db. */
    private Connection con=null;


    public void ChangeQueue(Connection inCon) {
        con = inCon;
    }
		
		
	public void addChange(Change change) throws SQLException{
	        
	}
		
	
	public void removeChange(Change change) throws SQLException{
		
	}
	
	
	
	public Change[] retriveAllChanges() throws SQLException{
		return null;
	}
	
	
	
}
