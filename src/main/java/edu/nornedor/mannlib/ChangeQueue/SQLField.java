package edu.nornedor.mannlib.ChangeQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p>Class SQLField holds a named value of a change together with its SQL type,
 * so it can be written into straight MySQL queries.
 * </p>
 */
public class SQLField {	
	private String name;
	/**
	 * Sometimes this value may be numeric and the user needs to make choice from a 
	 * set of values. 
	 */
	private ArrayList choices;
	private int sqlType;
	/**
	 * These codes are stored in TYPE_C, and getSqlValue switches on them.
	 */
	public static final int VARCHAR_TYPE = 0;
	public static final int INT_TYPE = 1;
	public static final int DATE_TYPE = 2;
	
	private String value;
	
	/**
	 * Returns the name of the field. 
	 * @return name
	 * 
	 */
	public final String getName(){
		return name;
	}
	
	/**
	 * Sets the name of the field
	 * 
	 */
	public final void setName(String newName){
		name = newName;
	}
	
	/**
	 * Returns the value of the field. 
	 * @return value
	 * 
	 */
	public final String getValue(){
		return value;
	}
	
	/**
	 * Sets value
	 * 
	 */
	public final void setValue(String newValue){
		value = newValue;
	}
	
	/**
	 * Returns the values to the field. 
	 * @return choices
	 * 
	 */
	public final ArrayList getChoices(){
		return choices;
	}
	
	/**
	 * Sets the choices
	 * 
	 */
	public final void setChoices(ArrayList newChoices){
		choices = newChoices;
	}
	
	public final int getSqlType(){
		return sqlType;
	}
	
	public final void setSqlType(int newSqlType){
		sqlType = newSqlType;
	}
	
	/**
	 * Gets value. There are 3 data types supported: varchar, int and date.
	 * @return value formated for SQL
	 * 
	 */
	public final String getSqlValue(){
		// Any type code other than the three constants returns "".
		String result = "";
		switch(getSqlType()){
			case (VARCHAR_TYPE):                                    
				// Varchar and date values are escaped and then quoted. For example, O'Neil becomes
				// 'O\'Neil'.
				result = quote(esc(getValue()));
				break;                                                
			case (DATE_TYPE):                                       
				result = quote(esc(getValue()));
				break;                                                
			case (INT_TYPE):                                        
				// Trimmed and parsed as a long, so " 42 " becomes "42". Non-numeric text throws
				// NumberFormatException. A null value gives null.
				result = getValue() == null ? null : Long.toString(Long.parseLong(getValue().trim()));
				break;           
		}
		return result;
	}
	
	/** the id from the db, field table primary key. */
	private int field_Id=0;
	
	public void setField_Id(int in){
    field_Id = in;
	}
	
	public int getField_Id(){
    return field_Id;
	}
	
	private int change_id = 0;
	
	public void setChange_id(int in){
    change_id = in;
	}
	
	public int getChange_id(){
    return change_id;
	}
	
	/**
	 * Basic default constructor. 
	 *
	 */
	public SQLField(){
		
	}
  
	/**
	 * Creates SQL field using database result set and connection. Method is symmetric with
	 * "addSqlFieldToDb" existing field row in db. The query would be like:
	 * <code>
	 * String sql = "SELECT * FROM FIELDS_T WHERE CHANGE_ID_C=?";
	 * </code>
	 * @param rs result set to read field rows from, some keys for it are "CHANGE_ID_C" and "FIELD_ID_C". 
	 * @param con for help with building SQLFields in DefaultChanges
	 */
	public SQLField(ResultSet rs, java.sql.Connection con) throws SQLException{
    // Reads the current row only. The caller must already have positioned rs on it.
    setField_Id( rs.getInt("FIELD_ID_C"));
    setChange_id( rs.getInt("CHANGE_ID_C"));
    setName( rs.getString("NAME_C") );
    setValue( rs.getString("VALUE_C"));
    setSqlType( rs.getInt("TYPE_C") );
		
	}
	
	/**
	 * Inserts this field as a row of FIELDS_T.
	 * @param con connection to the db
	 */
	public void addSqlFieldToDb(java.sql.Connection con ) throws SQLException {
		String ins = "INSERT INTO FIELDS_T "+
		 			 "(CHANGE_ID_C,FIELD_ID_C,NAME_C,VALUE_C,TYPE_C)"+
					 "VALUES(?,?,?,?,?)";
		
		PreparedStatement ps = con.prepareStatement(ins, Statement.RETURN_GENERATED_KEYS);
    ps.setInt(1, getChange_id());
    ps.setInt(2, getField_Id());
		ps.setString(3,getName());
		ps.setString(4,getValue());
    ps.setInt(5,getSqlType());
			
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
    int autoKey = -1;
    if (rs.next()) {
      autoKey = rs.getInt(1);
    }		
    rs.close();
    ps.close();
	}
	
	/**
	 * Gets an ArrayList of SQLField objects attached to a change.
	 * @param change_id_c the id of the change the SQLFields are stored under
	 * @param con connection to the db
	 */
	public static ArrayList getFieldsForChange(int change_id_c, java.sql.Connection con ) throws SQLException{
    // change_id_c is an int, so only digits and a minus sign can enter the SQL text.
    String sel = "SELECT * FROM FIELDS_T WHERE CHANGE_ID_C="+change_id_c;
    ArrayList fields = new ArrayList();
		
    ResultSet rs = con.createStatement().executeQuery(sel);
    while(rs.next()){
			fields.add( new SQLField( rs, con ));
    }
    // Closing the statement also closes its ResultSet.
    rs.getStatement().close();
		return fields;
	}
	
	
	
	/** Returns the passed in argument wrapped in single quotes. */
    public static String quote(String in){
      return "'" + in + "'";
    }
	/**
	 * Escapes all backslashes and all instances of " and '
	 */
	public static String esc(String in){
		// Backslashes are doubled first so the backslashes escapeQuotes inserts are not doubled
		// again. For example, a\b becomes a\\b.
		if(in != null) in = in.replace("\\", "\\\\");
		// Double quotes (34) are escaped first, then single quotes (39).
		return escapeQuotes( escapeQuotes(in, 34), 39);
	}
	
	/**
	 * Inserts backslashes(\) before instances of quotes in the input String.
	 * The "whichChar" defines which quote should be escaped:
	 * 39 for single quotes(') and 34 for double quotes(").
	 * A leading blank space and leading quotes are removed.
	 * 
	 * @param termStr the string to escape
	 * @param whichChar the quote character to escape
	 */
	public static String escapeQuotes(String termStr, int whichChar ){
	 
	   	// Null and "" are returned unchanged.
	   	if(termStr == null || termStr.equals(""))
	    	return termStr;
	    
	    int characterPosition = -1;
	    
	    //Remove a leading blank space
	    while((characterPosition = termStr.indexOf(' ', characterPosition+1)) == 0){
	   		termStr = termStr.substring(characterPosition + 1);
	    }
	   
	    characterPosition = -1 ;
	   		
	    // A quote at position 0 is dropped, not escaped, and the search restarts. So "''a" becomes
	    // "a" and "'a'b" becomes "a\'b".
	    while( ((characterPosition = termStr.indexOf(whichChar, characterPosition+1)) >= 0)){
		   	if(characterPosition == 0){
		   		termStr = termStr.substring(characterPosition + 1);
		   		characterPosition = -1;
		   	}else{
		   		termStr = termStr.substring(0,characterPosition) +
		   				  "\\" + termStr.substring(characterPosition);
		   		
		   		// The quote has moved one place right of the inserted backslash. Starting the next
		   		// search after it keeps the same quote from being escaped twice.
		   		characterPosition = characterPosition + 1;		   		
		   	}		   	
	    }
	    
		return termStr;	  
	}

	
	
	public String toString(){
		return name + " " + value + " " + sqlType;
	}
	

}
