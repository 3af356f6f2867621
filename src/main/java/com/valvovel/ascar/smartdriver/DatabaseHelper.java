package com.valvovel.ascar.smartdriver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Allows creates, and upgrades database service
 * as per need by the application
 * 
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "wapq.db";  
    /**
     * Raising this number makes existing installs run onUpgrade on their next open.
     */
    private static final int DATABASE_VERSION = 1;  
    
    // Method is called during creation of the database  
	@Override  
    public void onCreate(SQLiteDatabase database) {  
    	// This runs only when the database file does not exist yet. It runs after construction, so
    	// the SQL fields below are already set.
    	database.execSQL(createOrdersSql);  
    	database.execSQL(createUpdateQueueSql);
    }  
    
    // Method is called during an upgrade of the database,  
    // e.g. if you increase the database version  
    @Override  
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
    	Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Stored orders and queued updates are discarded here. onCreate then runs both CREATE
        // statements again.
        database.execSQL("DROP TABLE IF EXISTS orders");
        database.execSQL("DROP TABLE IF EXISTS updateQueue");
        onCreate(database);
    }

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Column names here must match the names read in Order(String, Cursor). For example,
	 * f7backpage fills backPage. soNumber is the only required text column.
	 */
	String createOrdersSql = "CREATE TABLE orders (id INTEGER PRIMARY KEY NOT NULL"
			+ ",soNumber varchar(255) NOT NULL"
			+ ",reference varchar(255)"
			+ ",driver varchar(255)"
			+ ",pu varchar(255)"
			+ ",etd varchar(255)"
			+ ",stype varchar(255)"
			+ ",transmit varchar(255)"
			+ ",viewedTime varchar(255)"
			+ ",fromName varchar(255)"
			+ ",fromAddr varchar(255)"
			+ ",fromComment varchar(255)"
			+ ",arrivePu varchar(255)"
			+ ",leavePu varchar(255)"
			+ ",toName varchar(255)"
			+ ",toAddr varchar(255)"
			+ ",toComment varchar(255)"
			+ ",arriveDel varchar(255)"
			+ ",leaveDel varchar(255)"
			+ ",instruction varchar(255)"
			+ ",allowModify varchar(255)"
			+ ",pieces varchar(255)"
			+ ",weightAct varchar(255)"
			+ ",waitTime varchar(255)"
			+ ",attachments varchar(255)"
			+ ",f7backpage TEXT"
			+ ",returnTrip varchar(255)"
			+ ",account varchar(255)"
			+ ",caller varchar(255)"
			+ ",puPhone varchar(255)"
			+ ",delPhone varchar(255)"
			+ ",onBoard varchar(255)"
			+ ",podTime varchar(255)"
			+ ",pod varchar(255)"
			+ ",toUpdate TEXT)";
	/**
	 * AUTOINCREMENT keeps SQLite from reusing the id of a deleted queue row.
	 */
	String createUpdateQueueSql = "CREATE TABLE updateQueue(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
			+ ",soNumber varchar(255)"
			+ ",field varchar(255)"
			+ ",driver varchar(255)"
			+ ",dateDay varchar(255)"
			+ ",dateTime varchar(255)"
			+ ",value TEXT"
			+ ",status varchar(255))";
}
