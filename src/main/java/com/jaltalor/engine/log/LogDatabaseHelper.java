/*
 * Opens the version-1 log database file and defines its single LifeCycle table, with an integer id
 * key and type, timestamp and data columns.
 */
package com.jaltalor.engine.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper { 
  
    public LogDatabaseHelper(Context context) {  
        super(context, "TivicloudLog.db", null,1);  
    }  
  
    @Override  
    public void onCreate(SQLiteDatabase db) {  
    	StringBuilder sb = new StringBuilder();  
    	String sql = "";
    	sb = new StringBuilder();
    	sb.append("CREATE TABLE ");
    	sb.append("LifeCycle");
    	sb.append(" (");
    	sb.append("id INTEGER PRIMARY KEY" + ",");
    	sb.append("type TEXT" + ",");
    	sb.append("timestamp TIMESTAMP" + "," );
    	sb.append("data TEXT" + "," );
    	sql = sb.toString();
    	// drop the trailing comma before closing the column list
        sql = sql.substring(0, sql.length()-1);  
        // The statement becomes CREATE TABLE LifeCycle (id INTEGER PRIMARY KEY,type TEXT,timestamp
        // TIMESTAMP,data TEXT ).
        sql += " )";
        db.execSQL(sql);
    }  
    @SuppressLint("NewApi")
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The default downgrade handling throws, so opening a file with a higher version fails.
    	super.onDowngrade(db, oldVersion, newVersion);
    }
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
    	// An upgrade discards every stored row before the table is recreated.
    	db.execSQL("DROP TABLE IF EXISTS LifeCycle");  
        onCreate(db);  
    }  

}
