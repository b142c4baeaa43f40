// Stand-in for the platform's configuration service client.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public interface ConfigurationServiceInterface {
	Properties getSettings(String applicationName);

	boolean isRegistered(String softwareComponent);
}
