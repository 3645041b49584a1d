package com.jaltalor.engine.controller;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.engine.manager.Lifecycle;
import com.jaltalor.engine.thirdplatform.PlatformInfo;
import com.jaltalor.engine.thirdplatform.ThirdPlatform;
import com.jaltalor.utils.Debug;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The third platforms of the config, by name. A config name "Facebook" builds
 * com.jaltalor.engine.thirdplatform.FacebookPlatform through its constructor taking one Map, the
 * way TrackManagerImpl builds trackers. A configured platform is an enabled one.
 */
public class PlatformManager implements Lifecycle {

	private final Map<String, ThirdPlatform> platforms = new LinkedHashMap<String, ThirdPlatform>();

	/**
	 * Any platform that cannot be built aborts init, as for trackers.
	 */
	@Override
	public void init(PlatformConfig config) {
		for (PlatformInfo info : config.getPlatformInfos()) {
			try {
				String className = "com.jaltalor.engine.thirdplatform." + info.getName() + "Platform";
				Class<?> platformClass = Class.forName(className);
				Constructor<?> constructor = platformClass.getDeclaredConstructor(Map.class);
				platforms.put(info.getName(), (ThirdPlatform) constructor.newInstance(info.getParams()));
			} catch (Exception e) {
				Debug.w("PlatformManager", "init platform " + info.getName());
				Debug.w(e);
				throw new RuntimeException("Cannot init this Platform : " + info.getName());
			}
		}
	}

	@Override
	public void release() {
		platforms.clear();
	}

	public boolean isPlatformEnabled(String platformName) {
		return platforms.containsKey(platformName);
	}

	/**
	 * Null when no platform of that name is configured.
	 */
	public ThirdPlatform getPlatform(String platformName) {
		return platforms.get(platformName);
	}

	public List<String> getEnabledPlatformNames() {
		return new ArrayList<String>(platforms.keySet());
	}
}
