/*
 * Models a titled, authored batch of Changes kept in CHANGE_GROUP_QUEUE_T, with each member change
 * linked back by its group id. Loading a group reads its row, then every CHANGE_T row with that
 * id, each with its fields. Saving a group inserts its row first, takes the generated key and
 * writes each change under that key. main runs the round trip against the database named in
 * jdbc.properties. It saves a test group of ten changes, reads all groups back and runs every
 * loaded change.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class ChangeGroup implements Serializable {
		
	/**
	 * Group key; 0 until loaded from a row, since addChangeGroup passes the generated key only to
	 * the changes and not back into this field.
	 */
	private int id_c = 0;
	public void setId_c(int in) { id_c = in; }
	public int  getId_c() { return id_c; }
	
	private String status = null;
	public void setStatus(String in) { status = in; }
	public String  getStatus() { return status; }

	private String author = null;
	public void setAuthor(String in) { author = in; }
	public String  getAuthor() { return author; }
	
	private String description = null;
	public void setDescription(String in) { description = in; }
	public String  getDescription() { return description; }
	
	private String title = null;
	public void setTitle(String in) { title = in; }
	public String  getTitle() { return title; }

	private ArrayList changes = new ArrayList();
	//see Change.group_id for how the changes are linked to the group
	//when the data is loaded from the db
	static final int autoincrement = 0;
	public void setChanges(ArrayList in) { changes = in; }
	public ArrayList getChanges() { return changes; }
	/**
	 * Recreates the list if setChanges was given null.
	 */
	public void addChange(Change in){ 
		if (changes == null) changes = new ArrayList();
		changes.add(in);
		}
		
	public ChangeGroup() {
		}
	
	/**
	 * Reads the row rs is positioned on, then loads the group's changes with another query on con;
	 * any SQLException is printed and rethrown unchanged.
	 */
	public ChangeGroup(ResultSet rs, Connection con) throws SQLException {
		try { 
			this.setId_c(rs.getInt("GROUP_ID_C"));
			this.setTitle(rs.getString("TITLE_C"));
			this.setStatus(rs.getString("STATUS_C"));
			this.setAuthor(rs.getString("AUTHOR_C"));
			this.setDescription(rs.getString("DESCRIPTION_C"));		
			this.setChanges( Change.getChangesForGroup(this, con) );

		} catch(SQLException ex) {
			System.out.println("While making new ChangeGroup:\n"+ex);
			throw ex;
		}
	}
	
	/**
	 * Order matters: the group row must be inserted and its key read before any change is written,
	 * because each change is stored with that key. If no key comes back, the changes get group id
	 * -1. Changes are inserted with their fields one at a time, so a failure stops the loop with
	 * the earlier ones already written. The statement and keys are closed either way.
	 */
	public void addChangeGroup(Connection con) throws SQLException { 
		PreparedStatement ps = con.prepareStatement(
			"INSERT INTO CHANGE_GROUP_QUEUE_T "+
			"(GROUP_ID_C, TITLE_C, STATUS_C, AUTHOR_C, DESCRIPTION_C) "+
			"VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
	
		ps.setInt(1, ChangeGroup.autoincrement);
		ps.setString(2, this.getTitle());
		ps.setString(3, this.getStatus());
		ps.setString(4, this.getAuthor());						
		ps.setString(5, this.getDescription());
		ps.executeUpdate();

		ResultSet rs = ps.getGeneratedKeys();

		//get the new id for the ChangeGroup that is the same as the changes that should be added
		int auto_key = -1;
		if ( rs.next() ) auto_key = rs.getInt(1);
		
		try {
		Iterator it = this.getChanges().iterator();
		while(it.hasNext()) {
			Change ch = (Change)it.next();
			ch.setGroup_id(auto_key);
			ch.addChangeToDb(con);
			}
			
		} finally {
		ps.close();
		rs.close();
		}
		}
							
  /**
   * Loads every group with all of its changes and fields; an empty table gives an empty list.
   */
  public static ArrayList getAllFromDb(Connection con) throws IOException, SQLException, ClassNotFoundException {       
    String sel = "SELECT * FROM CHANGE_GROUP_QUEUE_T";
    ResultSet rs = con.createStatement().executeQuery(sel);
		ArrayList results = new ArrayList(); 
			    
    while( rs.next() ){
     ChangeGroup group = new ChangeGroup(rs, con);
   	 results.add(group); 
	   }
	rs.getStatement().close();
		  
	return results;  
	}
	
	/**
	 * Selects from QUEUE_T by ID_C, advances once and builds the group from that row; id is an
	 * int, so only digits enter the query text.
	 */
	public static ChangeGroup getGroupFromDb(Connection con, int id) throws IOException, SQLException, ClassNotFoundException {       
		String sel = "SELECT * FROM QUEUE_T WHERE ID_C="+id;
	    ResultSet rs = con.createStatement().executeQuery(sel);
	    rs.next();
		return new ChangeGroup( rs, con );
		}

  /**
   * Each setup step prints and returns on failure. Failures of single changes are printed along
   * with the change, and the loop goes on. One connection serves as both queue and target.
   */
  public static void main(String[] args){
		Connection con = null;
		
		try { 
			con = makeConnection(); 
		} catch (Exception ex) {
			System.out.println("exception while trying to make connection: \n"+ex);
			return;
		}
		
		ChangeGroup cGrp = new ChangeGroup();
		
		cGrp.setDescription("This is the long change group descriptiong.  This group is a test of the system and is of no importance.");
		cGrp.setTitle("Test ChangeGroup Title");
		cGrp.setAuthor("ChangeGroupAuthor");
		// Ten insert changes into TEST_T, each with one STR_C field.
		cGrp.setChanges( Change.makeTestChanges(10) );
		cGrp.setStatus("test");

		ArrayList results;
		try {
			System.out.println("adding...");
			cGrp.addChangeGroup(con);
		} catch (Exception ex) {
			System.out.println("exception while trying to add ChangeGroup: \n"+ex);
			return;
		}

		try {
			System.out.println("reading...");
			results = getAllFromDb(con);
		} catch (Exception ex) {
			System.out.println("exception while trying to read from db: \n"+ex);
			return;
		}
		
		System.out.println(results);
		
		Iterator it = results.iterator();
		
		while( it.hasNext() ){
			ChangeGroup group = (ChangeGroup) it.next();
			Iterator changes = group.getChanges().iterator();		
			while (changes.hasNext()){
				Change ch = (Change)changes.next();
				try {
					// On success this also marks the change Done in CHANGE_T.
					ch.doChange(con, con);
				} catch(java.sql.SQLException ex) {
					System.out.println("exception while doing change: "+" \n"+ex+"\n"+ch);
				}
			}
		}

		
	}

	public String toString(){
		StringBuffer sb = new StringBuffer("ChangeGroup: ");
		sb.append(this.getTitle()).append('\n');
		sb.append(this.getDescription()).append('\n');
		
		// setChanges can store null, hence the check.
		if(this.getChanges() != null){
      sb.append("changes: \n");
	    Iterator it = this.getChanges().iterator();
	    while(it.hasNext()){
		  sb.append( it.next().toString() );
		  sb.append("\n");
	    }
	  } else {
		sb.append("Changes null\n");
	  }
	    sb.append("----End ChangeGroup--------");
	    return sb.toString();
	}  

  /**
   * Reads jdbc.properties from the working directory. jdbc.drivers is copied into the system
   * property of that name, which DriverManager reads when it loads drivers, so it is set before
   * getConnection. A missing drivers entry, url, username or password ends with an IOException.
   */
  public static Connection makeConnection() throws SQLException, IOException {
	Properties props = new Properties();
	String fileName = "jdbc.properties";
	FileInputStream in = new FileInputStream(fileName);
	props.load(in);
	in.close();

	String drivers = props.getProperty("jdbc.drivers");
	if (drivers == null) {
	  throw new IOException("No drivers in properties file");
	}
	System.setProperty("jdbc.drivers",drivers);
	
	
    String url = props.getProperty("changequeue.url");
	String username = props.getProperty("changequeue.username");
	String password = props.getProperty("changequeue.password");
	if( url == null || username == null || password == null ){
	  throw new IOException("username, password and/or url are not set in jdbc.properties,\nsee template.jdbc.properties for an example");
	}
    System.out.println("local database: "+url);
    Connection con = DriverManager.getConnection(url,username,password);
		
	return con; 
  }
}
