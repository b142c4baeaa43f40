// Stand-in for the platform's user preferences: the values come from its Spring configuration.
package com.ralnoro.svcs.prefs.client;

import java.util.HashMap;
import java.util.Map;

public class SASPreferences {
	private Map<String, String> preferences = new HashMap<>();

	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}

	public String getPreference(String name) {
		return preferences.get(name);
	}
}
