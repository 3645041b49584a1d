/*
 * Holds one life-cycle event: a type, a millisecond time and LogItem's key-value extras.
 * LifeCycleLogDB stores the type and time as columns and the extras as JSON.
 */
package com.jaltalor.engine.log;

import com.jaltalor.utils.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LifeCycleItem extends LogItem {
	private String type;

	private long timestamp;

	public LifeCycleItem(){}
	
	public LifeCycleItem(String type) {
		super();
		this.type = type;
		this.timestamp = System.currentTimeMillis();
	}
	
	public LifeCycleItem(String type, long timestamp) {
		super();
		this.type = type;
		this.timestamp = timestamp;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Parses the yyyy-MM-dd HH:mm:ss text in the default time zone, ignoring any text after the
	 * seconds. On a parse error the previous value is kept.
	 */
	public void setTimestamp(String now) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			timestamp = sdf.parse(now).getTime();
		} catch (Exception e) {
			Debug.w("LifeCycleItem", "setTimestamp");
			Debug.w(e);
		}
	}
	
	public long getTimestampSeconds() {
		// Integer division drops the milliseconds: 1999 gives 1.
		return timestamp/1000;
	}
	
	public String formatTimestamp() {
		Date date = new Date(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return sdf.format(date);
	}
}
