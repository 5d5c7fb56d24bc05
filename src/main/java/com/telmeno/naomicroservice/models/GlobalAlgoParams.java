/*
 * Holds the algorithm settings as one process-wide singleton of named ints and string lists. The
 * constructor loads an empty JSONObject, so the defaults are in place before any real params
 * arrive. Each load replaces all three entries, so a key left out of later params goes back to its
 * default rather than keeping an earlier value.
 */
package com.telmeno.naomicroservice.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Algorithm settings from the alert definitions' "params", with defaults for those left out.
 */
public class GlobalAlgoParams {
	private static final GlobalAlgoParams instance = new GlobalAlgoParams();

	private Map<String, Integer> ints = new HashMap<String, Integer>();
	private Map<String, List<String>> stringLists = new HashMap<String, List<String>>();

	private GlobalAlgoParams() {
		load(new JSONObject());
	}

	public static GlobalAlgoParams instance() {
		return instance;
	}

	/**
	 * ANALYTICS_UPLOAD_PERIOD in minutes (default 15), MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S
	 * (default 10), BLE_UUID_LIST of 32 uppercase hex digits without dashes (default none).
	 */
	public void load(JSONObject params) {
		ints.put("ANALYTICS_UPLOAD_PERIOD", params.optInt("ANALYTICS_UPLOAD_PERIOD", 15));
		ints.put("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S", params.optInt("MAX_TIME_NOT_SEEN_BEACON_BEFORE_EXIT_IN_S", 10));
		List<String> uuids = new ArrayList<String>();
		JSONArray list = params.optJSONArray("BLE_UUID_LIST");
		// A missing or non-array BLE_UUID_LIST leaves the list empty. optString turns elements
		// that are not strings into text.
		for (int i = 0; list != null && i < list.length(); i++) {
			uuids.add(list.optString(i));
		}
		stringLists.put("BLE_UUID_LIST", uuids);
	}

	/**
	 * Precondition: the name must be one of the two keys load stores. Any other name finds a null
	 * Integer, and unboxing it throws NullPointerException.
	 */
	public int getInt(String name) {
		return ints.get(name);
	}

	/**
	 * Gives null for any name other than BLE_UUID_LIST.
	 */
	public List<String> getStringList(String name) {
		return stringLists.get(name);
	}
}
