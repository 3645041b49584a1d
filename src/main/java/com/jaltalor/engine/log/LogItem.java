/*
 * Keeps string key-value pairs for a log entry and converts them to and from JSON object text.
 * Subclasses add their own fields outside this map.
 */
package com.jaltalor.engine.log;

import com.jaltalor.utils.Debug;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LogItem implements Serializable {
	protected HashMap<String, String> values = new HashMap<String, String>();
	
	public String putValue(String key,String value){
		
		// Returns the value previously held for the key, or null.
		return values.put(key, value);
	}

	public String getValue(String key){
		
		return values.get(key);
	}
	
	/**
	 * Merges into the existing map and overwrites duplicate keys. Logs and returns false on
	 * malformed JSON.
	 */
	public boolean loadJson(String json){
		try {
			
			JSONObject jsonObject = new JSONObject(json);
			
			Iterator<?> keyset = jsonObject.keys();
			while (keyset.hasNext()) {
				String key = keyset.next().toString();
				String value = jsonObject.getString(key);
				values.put(key, value);
			}
			return true;
		} catch (JSONException e1) {
			Debug.w("LogItem","getJson");
			Debug.w(e1);
			return false;
		}
	}
	
	public String toJson(){
		
		JSONObject jsonObject = new JSONObject(values);
		
		return jsonObject.toString();
	}

}
