// Stand-in for the platform's configuration service and URL generator: settings per application
// and the root URL of each registered software component, both from its Spring configuration.
package com.ralnoro.svcs.config.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationService implements ConfigurationServiceInterface, UrlGeneratorInterface {
	private Map<String, Properties> settings = new HashMap<>();
	private Map<String, String> rootUrls = new HashMap<>();

	public void setSettings(Map<String, Properties> settings) {
		this.settings = settings;
	}

	public void setRootUrls(Map<String, String> rootUrls) {
		this.rootUrls = rootUrls;
	}

	public Properties getSettings(String applicationName) {
		return settings.get(applicationName);
	}

	public boolean isRegistered(String softwareComponent) {
		return rootUrls.containsKey(softwareComponent);
	}

	public String getRootUrl(String softwareComponent) {
		return rootUrls.get(softwareComponent);
	}
}
