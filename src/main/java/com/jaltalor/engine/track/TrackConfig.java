/*
 * Holds one tracker's name, which TrackManagerImpl turns into a class name, and the parameter map
 * given to that tracker's constructor.
 */
package com.jaltalor.engine.track;

import java.util.Map;

public class TrackConfig {

	private String   name;
	private Map<String, String> params;
	
	public TrackConfig(String name, Map<String, String> params) {
		super();
		this.name = name;
		this.params = params;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the params
	 */
	public Map<String, String> getParams() {
		return params;
	}

}
