/*
 * Holds one queued database modification and moves it between the queue tables and a target
 * database. A Change is either loaded from a CHANGE_T row together with its SQLField rows, or
 * built in memory and written with addChangeToDb, which stores the row first and then each field
 * under the resulting id. doChange turns the type code into an INSERT, UPDATE, DELETE or raw
 * statement and runs it on the target connection. It then marks the change Done and writes that
 * status back through the queue connection. The where text does double duty: it is the clause
 * appended for update and delete, and the entire statement for the raw type.
 */
package edu.nornedor.mannlib.ChangeQueue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class Change implements Serializable {

  /**
   * Primary key in CHANGE_T and the link each SQLField row carries; it stays 0 in memory until
   * loaded or until addChangeToDb adopts the generated key.
   */
  private int change_id = 0;
  public void setChange_id(int in) { change_id = in; }
  public int  getChange_id() { return change_id; }

  /**
   * Id of the owning ChangeGroup row; getChangesForGroup selects on it.
   */
  private int group_id = 0;
  public void setGroup_id(int in) { group_id = in; }
  public int  getGroup_id() { return group_id; }

  private String editor_netid = null;
  public void setEditor_netid(String in) { editor_netid = in; }
  public String  getEditor_netid() { return editor_netid; }

  /**
   * Stored and shown, but doChange never looks at it; new changes start as FIELD.
   */
  private String format = Change.FORMAT_FIELD;
  public void setFormat(String in) { format = in; }
  public String  getFormat() { return format; }
    
  /**
   * For update and delete this text is appended after the SET list or table name, so it must
   * contain the WHERE keyword itself, e.g. "WHERE ID_C=4"; for the raw type it is the whole
   * statement.
   */
  private String where = null;
  public void setWhere(String in) { where = in; }
  public String  getWhere() { return where; }

  /**
   * null for new changes; isDone only checks it against STATUS_DONE.
   */
  private String status = null;
  public static final String STATUS_DONE="Done";
  public void setStatus(String in) { status = in; }
  public String  getStatus() { return status; }

  private String description = null;
  public void setDescription(String in) { description = in; }
  public String  getDescription() { return description; }
    
  private String tableName = null;
  public void setTableName(String in) { tableName = in; }
  public String  getTableName() { return tableName; }

  /**
   * One of the TYPE_ constants and the switch key in doChange; the default 0 means insert.
   */
  private int type = 0;

  public static final int TYPE_INSERT_CHANGE = 0;
  public static final int TYPE_UPDATE_CHANGE = 1;
  public static final int TYPE_DELETE_CHANGE = 2;
  public static final int TYPE_RAWSQL_CHANGE = 3;

  public static final String FORMAT_FIELD = "FIELD";
  public static final String FORMAT_SQL   = "SQL";
  public static final String FORMAT_DEFAULT  = FORMAT_FIELD;

  public void setType(int in) { type = in; }
  public int  getType() { return type; }

  /**
   * Raw list of SQLField whose names and getSqlValue texts become the column list of insert and
   * update, in list order.
   */
  private ArrayList fields = new ArrayList();
  public void setFields(ArrayList in) { fields = in; }
  public ArrayList getFields() { return fields; }
  public void addField(SQLField in) { fields.add(in); }

  public Change(){}
    
  /**
   * Reads the row rs is already positioned on and does not advance it, so the caller must have
   * called next(). Loading the fields runs a further query on con.
   */
  public Change(ResultSet rs, Connection con) throws java.sql.SQLException {
    this.setChange_id(rs.getInt("CHANGE_ID_C"));
    this.setGroup_id(rs.getInt("GROUP_ID_C"));
    this.setDescription(rs.getString("DESCRIPTION_C"));
    this.setTableName(rs.getString("TABLE_NAME_C"));
    this.setEditor_netid(rs.getString("EDITOR_NETID_C"));
    this.setFormat(rs.getString("FORMAT_C"));
    this.setType(rs.getInt("TYPE_C"));
    this.setWhere(rs.getString("WHERE_C"));
    this.setStatus(rs.getString("STATUS_C"));
    
    // now the 1:many fields
    this.setFields(SQLField.getFieldsForChange(this.getChange_id(),con));
  }


  //Attention: the change must be done before updating! the updates are NOT 
  //automatic.
  public void updateChangeToDb(Connection con) throws java.sql.SQLException {
    // Overwrites every stored column except the two ids with the object's current values; the
    // change id is bound last, as parameter 8, to select the row.
    String upd = 
      "UPDATE CHANGE_T SET"+
      " DESCRIPTION_C=?,"+
      " TABLE_NAME_C=?,"+
      " EDITOR_NETID_C=?,"+
      " FORMAT_C=?,"+
      " TYPE_C=?,"+
      " WHERE_C=?,"+
      " STATUS_C=?"+
      "WHERE CHANGE_ID_C=?";
 
    PreparedStatement ps = con.prepareStatement(upd);
    ps.setString(1, this.getDescription());
    ps.setString(2, this.getTableName());
    ps.setString(3, this.getEditor_netid());
    ps.setString(4, this.getFormat());
    ps.setInt(5, this.getType());
    ps.setString(6, this.getWhere());
    ps.setString(7, this.getStatus());
    ps.setInt(8, this.getChange_id());
    ps.executeUpdate();
    ps.close();
  }


  /**
   * Inserts the row with the current change_id, then adopts the generated key when the driver
   * returns one and otherwise keeps change_id. The id has to be copied onto every field before the
   * fields are written, so that their rows point at this change.
   */
  public void addChangeToDb(Connection con) throws java.sql.SQLException {
    String ins = "INSERT INTO CHANGE_T (CHANGE_ID_C, GROUP_ID_C, DESCRIPTION_C,"+
      " TABLE_NAME_C, EDITOR_NETID_C, FORMAT_C, TYPE_C, WHERE_C, STATUS_C)"+
      "VALUES(?,?,?,?,?,?,?,?,?)";
 
    PreparedStatement ps = con.prepareStatement(ins, Statement.RETURN_GENERATED_KEYS);
    ps.setInt(1, this.getChange_id());
    ps.setInt(2, this.getGroup_id());
    ps.setString(3, this.getDescription());
    ps.setString(4, this.getTableName());
    ps.setString(5, this.getEditor_netid());
    ps.setString(6, this.getFormat());
    ps.setInt(7, this.getType());
    ps.setString(8, this.getWhere());
    ps.setString(9, this.getStatus());
    ps.executeUpdate();
      
    // get the autoincrement id and set all the field id's this is actually a change id
    int id_from_db = -1;
    ResultSet rs = ps.getGeneratedKeys();
    if (rs != null && rs.next() ){
      id_from_db = rs.getInt(1);            
    } else {
      //unusual
      id_from_db = this.getChange_id();
    }
    this.setChange_id(id_from_db);
    this.setFieldIds(id_from_db);
    Iterator it = this.getFields().iterator();        
    while(it.hasNext()) {
      ((SQLField)it.next()).addSqlFieldToDb(con);
    }        
    if (rs != null) rs.close();
    ps.close();
  }


  /**
   * Loads every change of the group, each with its fields, in the order the database returns them;
   * an empty list comes back when none match.
   */
  public static ArrayList getChangesForGroup(ChangeGroup grp, Connection con) throws java.sql.SQLException {
    String sel = "SELECT * FROM CHANGE_T WHERE GROUP_ID_C="+Integer.toString(grp.getId_c());      
    ResultSet rs = con.createStatement().executeQuery(sel);
      
    ArrayList changes = new ArrayList();
    while( rs.next() ){                
      changes.add(new Change(rs, con));
    }//end while        
    // Closing the statement also closes rs.
    rs.getStatement().close();
    return changes;
  }


  /**
   * Runs the change on targetCon, then sets status Done and saves it through queueCon; both may be
   * the same connection. A type outside the four constants runs nothing but is still marked done
   * and returns the placeholder text. If the statement throws, the status is not changed or saved.
   */
  public String doChange(Connection queueCon, Connection targetCon) throws java.sql.SQLException {
    String ret = "No Return Value from doChange";
    switch (this.getType()){
    case Change.TYPE_INSERT_CHANGE : ret = doInsert(targetCon); break;
    case Change.TYPE_UPDATE_CHANGE : ret = doUpdate(targetCon); break;
    case Change.TYPE_DELETE_CHANGE : ret = doDelete(targetCon); break;
    case Change.TYPE_RAWSQL_CHANGE : ret = doRawSql(targetCon); break;
    };

    this.setStatus(Change.STATUS_DONE);
    this.updateChangeToDb(queueCon);

    return ret;
  }


  /**
   * where is executed as a complete statement and also returned as the result text.
   */
  private String doRawSql(Connection con) throws SQLException {
    con.createStatement().executeUpdate(this.getWhere());
    return this.getWhere();
  }

  /**
   * Builds the column list and value list in one pass. With fields A and B whose getSqlValue texts
   * are 'x' and 5 the result is INSERT INTO T (A, B)VALUES('x', 5). The closing parts are appended
   * only after the last field, so an empty list yields INSERT INTO T ((.
   */
  private String doInsert(Connection con) throws java.sql.SQLException {
    SQLField field = null;
    Iterator it =  this.getFields().iterator();
    StringBuffer ins = new StringBuffer("INSERT INTO ");            
    ins.append(this.getTableName()).append(" (");
    
    //a secondary statement is needed to collected the SQLValue
    // INSERT INTO CPNG_BIO_T (cpng_id,last_name) VALUES (
    StringBuffer values = new StringBuffer("(");

    while(it.hasNext()){
      field = (SQLField) it.next();
      ins.append(field.getName());
      values.append(field.getSqlValue());
          
      // Separators only go between fields; after the last field both lists are closed.
      if( it.hasNext() ){
        ins.append(", ");
        values.append(", ");
      } else {
        ins.append(")"+"VALUES");
        values.append(")");
      }
    }  // end while 
       
    ins.append(values);
    System.out.println("doing insert: "+ins.toString());
    con.createStatement().executeUpdate(ins.toString());
    return ins.toString();      
  }


  /**
   * Builds name=value pairs from the fields in order and appends where unchanged. One field
   * SCORE_C with value text 67 and where "WHERE ID_C=4" give UPDATE T SET SCORE_C=67 WHERE ID_C=4.
   * An empty where leaves an UPDATE with no condition, which applies to every row.
   */
  private String doUpdate(Connection con) throws java.sql.SQLException {
    SQLField field = null;
    Iterator fields =  this.getFields().iterator();
    
    // UPDATE BER_BERD_SCORE_T SET SCORE_C=67 WHERE BER_SCORE_ID_C =4
    StringBuffer sql = new StringBuffer("UPDATE ");            
    // UPDATE 
    sql.append(this.getTableName()).append(" SET ");
    // UPDATE BER_BERD_SCORE_T  
          
    while(fields.hasNext()){
      field = (SQLField) fields.next();
      // UPDATE BER_BERD_SCORE_T SET 
      sql.append( field.getName() ).append("=");
      // UPDATE BER_BERD_SCORE_T SET SCORE_C=
      sql.append( field.getSqlValue() );
      // UPDATE BER_BERD_SCORE_T SET SCORE_C=67
             
      if( fields.hasNext() ){
        sql.append(", ");
      }
    } //end while       
    
    sql.append(" ").append(this.getWhere());        
    //UPDATE BER_BERD_SCORE_T SET SCORE_C=67 WHERE BER_SCORE_ID_C =4

    System.out.println("doing update: "+sql.toString());
    con.createStatement().executeUpdate(sql.toString());
    return sql.toString();
  }


  /**
   * where goes straight after the table name, so it must begin with WHERE; table T and "WHERE
   * ID_C=4" give DELETE FROM T WHERE ID_C=4.
   */
  private String doDelete(Connection con) throws java.sql.SQLException {
    // DELETE FROM BER_BERD_SCORE_T WHERE BER_SCORE_ID_C =4
    StringBuffer sql = new StringBuffer("DELETE FROM ");
    sql.append(this.getTableName()).append(" ").append(this.getWhere());

    System.out.println("doing delete: "+sql.toString());
    con.createStatement().executeUpdate(sql.toString());
    return sql.toString();
  }


  /**
   * True only for an exact match with Done; a null status gives false.
   */
  public boolean isDone() {
    if (Change.STATUS_DONE.equals(this.getStatus()))
      return true;
    else
      return false;
  }


  /**
   * Copies one change id onto every field, so their later inserts reference this change.
   */
  private void setFieldIds(int in){
    Iterator it = this.getFields().iterator();
    while( it.hasNext()){
      ((SQLField)it.next()).setChange_id(in);
    }
  }

  /**
   * Creates numofChanges insert changes into TEST_T, each with a single STR_C varchar field,
   * numbered in descriptions from numofChanges down to 1. Zero gives an empty list; a negative
   * count throws from the ArrayList constructor.
   */
  public static ArrayList makeTestChanges(int numofChanges){
    ArrayList result = new ArrayList(numofChanges);
    while( numofChanges > 0 ){                
      
      Change ch = new Change();
      ch.setDescription(numofChanges+": generated by Change.makeTestChanges()" );
      ch.setTableName("TEST_T");
      ch.setEditor_netid("chclass");
      ch.setFormat("test");
      ch.setWhere("WHERE 7 > 2");
      ch.setStatus("NEWTEST");
      ch.setType(Change.TYPE_INSERT_CHANGE);

      SQLField field = new SQLField();
      field.setName("STR_C");
      field.setValue("TEST_VALUE");
      field.setSqlType(SQLField.VARCHAR_TYPE);
      
      ch.addField(field);
      
      result.add(ch);
      numofChanges--;
    }
    return result;
  }


  /**
   * Multi-line dump that includes each field's own toString; fields is checked because setFields
   * accepts null.
   */
  public String toString(){
    StringBuffer sb = new StringBuffer("Change: ");
    sb.append(this.description).append("\n   ");
    sb.append("table: ").append(this.tableName);
    sb.append("type: ").append( this.type).append("\n   ");
    sb.append("change_id:").append(this.getChange_id()).append("\n   ");
    sb.append("group_id:").append(this.getGroup_id()).append("\n   ");
    sb.append("editor:").append(this.getEditor_netid()).append("\n   ");
    sb.append("format:").append( this.getFormat()).append("\n   ");
    sb.append("where clause:").append(this.getWhere()).append("\n   ");
    sb.append("status:").append( this.getStatus()).append("\n   ");      
    if(this.fields != null){
      sb.append("fields: \n");
      Iterator it = this.fields.iterator();
      while(it.hasNext()){
        sb.append("       ");
        sb.append( it.next().toString() );
        sb.append("\n");
      }
    } else {
      sb.append("fields null\n");
    }
    sb.append("----------------");
    return sb.toString();
  }   
}
