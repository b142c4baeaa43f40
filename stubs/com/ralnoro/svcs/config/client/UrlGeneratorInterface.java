// Stand-in for the platform's URL generator client.
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {
	String getRootUrl(String softwareComponent);
}
