// Stand-in for the platform's capabilities helper: the capabilities that a user context grants
// in each software component, as a JSON object of component name to capability list.
package com.ralnoro.flex.capabilities;

import com.ralnoro.services.user.UserContextInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class CapabilitiesUtil {
	private final UserContextInterface userContext;
	private final String[] softwareComponents;
	private final boolean inheritCapabilities;

	public CapabilitiesUtil(UserContextInterface userContext, String[] softwareComponents, boolean inheritCapabilities) {
		this.userContext = userContext;
		this.softwareComponents = softwareComponents;
		this.inheritCapabilities = inheritCapabilities;
	}

	public String getCapabilitiesAsJSON() {
		JSONObject json = new JSONObject();
		for (String component : softwareComponents) {
			json.put(component, new JSONArray(userContext.getCapabilities(component, inheritCapabilities)));
		}
		return json.toString();
	}
}
