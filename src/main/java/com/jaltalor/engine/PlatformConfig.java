package com.jaltalor.engine;

import android.content.Context;

import com.jaltalor.engine.thirdplatform.PlatformInfo;
import com.jaltalor.engine.track.TrackConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform settings shipped with the game in the asset platform_config.json: ids, sign key,
 * language, screen orientation, toolbar flag, extraSDK, and the trackers and third platforms to
 * build (each a name and a map of string parameters).
 */
public class PlatformConfig {

	public static final String CONFIG_ASSET = "platform_config.json";

	private JSONObject values;
	private List<TrackConfig> trackConfigs = new ArrayList<TrackConfig>();
	private List<PlatformInfo> platformInfos = new ArrayList<PlatformInfo>();

	/**
	 * Throws when the asset is missing or is not valid JSON; TivicloudPlatform.init then reports
	 * INIT_FAILED.
	 */
	public static PlatformConfig load(Context context) throws IOException, JSONException {
		InputStream in = context.getAssets().open(CONFIG_ASSET);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return new PlatformConfig(new JSONObject(out.toString("UTF-8")));
		} finally {
			in.close();
		}
	}

	private PlatformConfig(JSONObject values) throws JSONException {
		this.values = values;

		JSONArray trackers = values.optJSONArray("trackers");
		if (trackers != null) {
			for (int i = 0; i < trackers.length(); i++) {
				JSONObject tracker = trackers.getJSONObject(i);
				trackConfigs.add(new TrackConfig(tracker.getString("name"), toMap(tracker.optJSONObject("params"))));
			}
		}

		JSONArray platforms = values.optJSONArray("platforms");
		if (platforms != null) {
			for (int i = 0; i < platforms.length(); i++) {
				JSONObject platform = platforms.getJSONObject(i);
				platformInfos.add(new PlatformInfo(platform.getString("name"), toMap(platform.optJSONObject("params"))));
			}
		}
	}

	private static Map<String, String> toMap(JSONObject object) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, object.getString(key));
			}
		}
		return map;
	}

	/**
	 * The top-level value under key as a string (numbers and booleans in their JSON form), or null
	 * when the key is absent.
	 */
	public String getValue(String key) {
		if (!values.has(key) || values.isNull(key)) {
			return null;
		}
		return values.optString(key);
	}

	/**
	 * In config order; TrackManagerImpl builds one tracker per entry.
	 */
	public List<TrackConfig> getTrackConfigs() {
		return trackConfigs;
	}

	/**
	 * In config order; the engine's platform manager builds one third platform per entry.
	 */
	public List<PlatformInfo> getPlatformInfos() {
		return platformInfos;
	}
}
