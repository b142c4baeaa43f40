// Stand-in for the platform's user context: holds the capabilities granted to the user per
// software component, and the group context whose grants the user inherits.
package com.ralnoro.services.user;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class UserContext implements UserContextInterface {
	private final Map<String, Set<String>> granted;
	private final UserContextInterface group;

	public UserContext(Map<String, Set<String>> granted, UserContextInterface group) {
		this.granted = granted;
		this.group = group;
	}

	public Set<String> getCapabilities(String softwareComponent, boolean inherited) {
		Set<String> capabilities = new TreeSet<>(granted.getOrDefault(softwareComponent, Collections.emptySet()));
		if (inherited && group != null) {
			capabilities.addAll(group.getCapabilities(softwareComponent, true));
		}
		return capabilities;
	}
}
