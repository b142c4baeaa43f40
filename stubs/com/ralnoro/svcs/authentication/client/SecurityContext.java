// Stand-in for the platform's security context, put in the session by sign-in.
package com.ralnoro.svcs.authentication.client;

public class SecurityContext {
	private final String name;
	private final String id;

	public SecurityContext(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
