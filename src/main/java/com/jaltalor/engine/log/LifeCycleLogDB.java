/*
 * Persists LifeCycleItem records in the LifeCycle table defined by LogDatabaseHelper and reads
 * back the newest one, or null when the table is empty. Every method opens the handle lazily
 * through ensureDatabase, so calls made after close reopen it.
 */
package com.jaltalor.engine.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;

public class LifeCycleLogDB{
	SQLiteDatabase database;
	LogDatabaseHelper dbHelper;
	
	public LifeCycleLogDB(Context context) {
		dbHelper = new LogDatabaseHelper(context);
	}

	public void ensureDatabase(){
		if(database==null){
			// getWritableDatabase creates the table on first use.
			database = dbHelper.getWritableDatabase();
		}
	}

	public boolean insert(LifeCycleItem item){
		ensureDatabase();
		ContentValues values = new ContentValues();
		values.put("type", item.getType());
		
		// Timestamp text is local yyyy-mm-dd hh:mm:ss followed by fractional seconds; getLatest
		// parses only up to the seconds.
		String dbTimeStamp = "" + new Timestamp(item.getTimestamp());
		values.put("timestamp", dbTimeStamp);
		
		values.put("data", item.toJson());
		database.insert("LifeCycle", null, values);
		
		return true;
	}
	
	public void close(){
		if(database!=null){
			database.close();
			database = null;
		}
	}
	
	public boolean clear(){
		ensureDatabase();
		String sql = "DELETE FROM " + "LifeCycle";
		database.execSQL(sql);
		
		return true;
	}
	
	public LifeCycleItem getLatest(){
		ensureDatabase();
		String[] columns = new String[3];
		columns[0] = "type";
		columns[1] = "timestamp";
		columns[2] = "data";
		// Orders by the timestamp text, whose fixed-width date prefix sorts chronologically, so
		// the first row is the newest.
		Cursor cursor = database.query("LifeCycle", columns, null, null, null, null, "timestamp DESC");
		if(cursor.moveToFirst()){
			LifeCycleItem item = new LifeCycleItem();
			String type = cursor.getString(cursor.getColumnIndex("type"));
			String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			String data = cursor.getString(cursor.getColumnIndex("data"));
			item.setTimestamp(timestamp);
			item.setType(type);
			item.loadJson(data);
			cursor.close();

			return item;
		}else{
			cursor.close();
			return null;
		}
	}
	
}
